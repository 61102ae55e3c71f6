/*
 * Pairs a code with a message; only Success counts as success, so Failed, NotConnected and Timeout
 * all make isFailure true.
 */
package com.galvivo.core

/**
 * How a core request ended.
 */
class Result(val code: Code = Code.Success, val message: String = "") {
    enum class Code { Success, Failed, NotConnected, Timeout }

    val isSuccess: Boolean
        get() = code == Code.Success

    val isFailure: Boolean
        get() = !isSuccess

    override fun toString(): String = "Result($code, $message)"
}
