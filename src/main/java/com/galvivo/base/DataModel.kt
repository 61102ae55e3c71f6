package com.galvivo.base

/** Base of the SDK's plain data records. */
abstract class DataModel
