package com.zalvotor.instantsave

/**
 * File-private, so Guide2Fragment.kt can reuse these names without clashing.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
