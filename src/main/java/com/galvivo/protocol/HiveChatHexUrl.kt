package com.galvivo.protocol

/**
 * Hive Chat Api 주소.
 */
object HiveChatHexUrl {
    /** 실제 환경 주소 */
    var real = "68747470733a2f2f6170692d636861742e77697468686976652e636f6d"

    /** 샌드박스 환경 주소 */
    var sandbox = "68747470733a2f2f73616e64626f782d6170692d636861742e77697468686976652e636f6d"

    /** 테스트 환경 주소 */
    var test = "68747470733a2f2f746573742d6170692d636861742e77697468686976652e636f6d"

    /** 개발 환경 주소 */
    var dev = ""
}
