package com.velnovan.gentop.adapter

/**
 * All of a nakes's children are listed as a parent's children are: a row each, opening the child's
 * record.
 */
typealias ListAnakNakesAdapter = ListAnakOrangtuaAdapter
