/*
 * liblept stand-in: the image library the OCR engine (libvoucher_ocr) is linked with. VoucherOcr only
 * loads it before libvoucher_ocr; nothing calls into it, so it holds nothing.
 */
typedef int lept_stand_in;
