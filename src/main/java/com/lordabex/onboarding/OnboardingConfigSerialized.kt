/*
 * Gives OnboardingConfigSerialized a hand-written kotlinx.serialization serializer in its
 * companion object. The descriptor lists five elements, and their positions 0 to 4 are the indices
 * that serialize and deserialize use, so all three must change together. Serialize always writes
 * stages and writes each other property only when it is non-null. Deserialize reads elements in
 * whatever order the decoder reports them and then rebuilds the object, leaving any absent element
 * null.
 */
package com.lordabex.onboarding

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.Serializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure

@Serializable
class OnboardingConfigSerialized(val stages: ArrayList<StageConfig>,
                                 val componentName: String? = null,
                                 val componentVersion: String? = null,
                                 var askForPermission: Boolean? = null,
                                 val forceStagesOrder: Boolean? = null) {

    @Serializer(forClass = OnboardingConfigSerialized::class)
    companion object : KSerializer<OnboardingConfigSerialized> {
        override val descriptor: SerialDescriptor = buildClassSerialDescriptor("OnboardingConfigSerialized") {
            // The element order defines the indices used below
            element("stages", ListSerializer(StageConfig.serializer()).descriptor)
            // These optional elements match the nullable properties, which serialize leaves out
            // when they are null.
            element("componentName", String.serializer().descriptor, isOptional = true)
            element("componentVersion", String.serializer().descriptor, isOptional = true)
            element("askForPermission", Boolean.serializer().descriptor, isOptional = true)
            element("forceStagesOrder", Boolean.serializer().descriptor, isOptional = true)
        }

        override fun serialize(encoder: Encoder, value: OnboardingConfigSerialized) {
            encoder.encodeStructure(descriptor) {
                encodeSerializableElement(descriptor, 0, ListSerializer(StageConfig.serializer()), value.stages)
                // A null property is skipped rather than written. For example, a config with
                // stages and askForPermission = false emits only indices 0 and 3.
                value.componentName?.let { encodeStringElement(descriptor, 1, it) }
                value.componentVersion?.let { encodeStringElement(descriptor, 2, it) }
                value.askForPermission?.let { encodeBooleanElement(descriptor, 3, it) }
                value.forceStagesOrder?.let { encodeBooleanElement(descriptor, 4, it) }
            }
        }

        override fun deserialize(decoder: Decoder): OnboardingConfigSerialized {
            // Create holders for properties
            var stages: List<StageConfig> = emptyList()
            var componentName: String? = null
            var componentVersion: String? = null
            var askForPermission: Boolean? = null
            var forceStagesOrder: Boolean? = null

            decoder.decodeStructure(descriptor) {
                // Loop over properties index
                loop@while (true) {
                    // Each index picks the holder to fill, so the element order in the input does
                    // not matter, and a repeated index overwrites the earlier value.
                    when (val i = decodeElementIndex(descriptor)) {
                        0 -> stages = decodeSerializableElement(descriptor, i, ListSerializer(StageConfig.serializer()))
                        1 -> componentName = decodeStringElement(descriptor, i)
                        2 -> componentVersion = decodeStringElement(descriptor, i)
                        3 -> askForPermission = decodeBooleanElement(descriptor, i)
                        4 -> forceStagesOrder = decodeBooleanElement(descriptor, i)
                        // DECODE_DONE ends the structure, and any other index outside 0 to 4
                        // raises SerializationException.
                        CompositeDecoder.DECODE_DONE -> break@loop
                        else -> throw SerializationException("Unknown index $i")
                    }
                }
            }

            // The decoded List is copied into a new ArrayList because the constructor requires
            // that type.
            return OnboardingConfigSerialized(ArrayList<StageConfig>(stages), componentName, componentVersion, askForPermission, forceStagesOrder)
        }
    }
}
