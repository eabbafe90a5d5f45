/*
 * Holds one onboarding stage's name and optional details, serialized by StageConfigSerializer
 * instead of a generated serializer.
 */
package com.lordabex.onboarding

import onboardingsupport.StageConfigSerializer
import kotlinx.serialization.Serializable

@Serializable(with = StageConfigSerializer::class)
class StageConfig(val stage: String,
                  val type: String? = null,
                  val issuingCountry: String? = null,
                  val otdTitle: String? = null,
                  val category: String? = null)
