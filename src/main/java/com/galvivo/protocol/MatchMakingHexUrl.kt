package com.galvivo.protocol

/**
 * Hive Match Making Api 주소.
 */
object MatchMakingHexUrl {
    /** 실제 환경 주소 */
    var real = "68747470733a2f2f6170692d6d617463682e77697468686976652e636f6d"

    /** 샌드박스 환경 주소 */
    var sandbox = "68747470733a2f2f73616e64626f782d6170692d6d617463682e77697468686976652e636f6d"

    /** 테스트 환경 주소 */
    var test = "68747470733a2f2f746573742d6170692d6d617463682e77697468686976652e636f6d"

    /** 개발 환경 주소 */
    var dev = "68747470733a2f2f6465762d6170692d6d617463682e77697468686976652e636f6d"
}
