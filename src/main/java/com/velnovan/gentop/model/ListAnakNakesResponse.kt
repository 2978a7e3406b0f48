package com.velnovan.gentop.model

/**
 * All of a nakes's children come in the same shape as a parent's children.
 */
typealias ListAnakNakesResponse = ListAnakOrangtuaResponse
