package kd.bos.olapServer2.common

/** The result of a command; metadata commands return none. */
class CellSet
