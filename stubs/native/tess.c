/*
 * libtess stand-in: the text recognizer the OCR engine (libvoucher_ocr) is linked with, which
 * VoucherOcr loads first. It is Debian's tesseract: this library is linked with it (the flags after
 * "link:", which build/prepare.sh passes), so loading it loads tesseract. Nothing calls into it by
 * this name.
 * link: -Wl,--no-as-needed -ltesseract
 */
typedef int tess_stand_in;
