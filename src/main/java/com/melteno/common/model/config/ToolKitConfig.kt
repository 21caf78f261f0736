/*
 * Immutable settings with defaults: country US, test mode off, both support flags on.
 */
package com.melteno.common.model.config

data class ToolKitConfig(
    val country: String = "US",
    val isTestMode: Boolean = false,//android测试方式
    val isSupportedReyun: Boolean = true,
    val isSupportedTaichi: Boolean = true,
)
