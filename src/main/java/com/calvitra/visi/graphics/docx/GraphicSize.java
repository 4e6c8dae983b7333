package com.calvitra.visi.graphics.docx;

/** The size a graphic is drawn at in the document, in EMUs (914,400 to the inch). */
record GraphicSize(long widthEmu, long heightEmu) {
}
