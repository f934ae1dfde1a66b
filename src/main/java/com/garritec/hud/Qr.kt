package com.garritec.hud

import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.encoder.Encoder

/** Text to QR modules, through ZXing's encoder. */
object Qr {
    /** Square module matrix, m[row][col] true = dark; no quiet zone. */
    fun make(s: String): Array<BooleanArray> {
        val m = Encoder.encode(s, ErrorCorrectionLevel.M, mapOf(EncodeHintType.CHARACTER_SET to "UTF-8")).matrix
        return Array(m.height) { r -> BooleanArray(m.width) { c -> m.get(c, r).toInt() == 1 } }
    }
}
