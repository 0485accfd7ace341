package kd.bos.olapServer2.backup

import SevenZip.Compression.LZMA.Decoder

internal interface IRecoveryItem {
    fun recovery(decoder: Decoder)
}
