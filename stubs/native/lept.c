/*
 * liblept stand-in: the image library the OCR engine (libvoucher_ocr) is linked with, which VoucherOcr
 * loads first. It is Debian's leptonica: this library is linked with it (the flags after "link:",
 * which build/prepare.sh passes), so loading it loads leptonica. Nothing calls into it by this name.
 * link: -Wl,--no-as-needed -llept
 */
typedef int lept_stand_in;
