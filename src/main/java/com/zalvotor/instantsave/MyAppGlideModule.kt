/*
 * Registers an app-level module so Glide generates its application API.
 */
package com.zalvotor.instantsave

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

@GlideModule
@Suppress("unused")
class MyAppGlideModule : AppGlideModule()
