package org.galralix.core.instance

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.Locale

data class InstancesConfig(val instances: List<Instance> = emptyList()) {
    /**
     * With duplicate keys, the first matching entry wins.
     */
    fun instance(withKey: String): Instance? =
        instances.find { instance -> instance.key == withKey }

    companion object {
        /**
         * This is the app config key that holds the instances array.
         */
        const val INSTANCES = "INSTANCES"

        /**
         * Parses a pre-extracted `INSTANCES` JSON array into an [InstancesConfig].
         *
         * Each entry's top-level keys are laid over a deep copy of [fallback], the merged result
         * is fed to [Instance.fromJson], and non-object entries are skipped.
         */
        fun fromJson(
            array: JsonArray,
            fallback: JsonObject = JsonObject(),
            languageCode: String = Locale.getDefault().language,
        ): InstancesConfig {
            // Non-object entries are dropped, so the result can be shorter than the array.
            val instances = array.mapNotNull { element ->
                if (!element.isJsonObject) return@mapNotNull null

                // The entry's top-level keys replace the fallback's. Mutate a deep copy so
                // [fallback] is never aliased or mutated.
                val merged = fallback.deepCopy()
                // The overlay is shallow. For example, fallback {"A":1,"B":{"x":1}} plus entry
                // {"B":{"y":2}} gives {"A":1,"B":{"y":2}}, with no nested merge.
                for ((key, value) in element.asJsonObject.entrySet()) {
                    merged.add(key, value)
                }
                Instance.fromJson(merged, languageCode)
            }
            return InstancesConfig(instances = instances)
        }

        /**
         * Convenience for callers that hold the already-loaded bundled config as a [JsonObject]:
         * extracts its `INSTANCES` array and delegates to [fromJson].
         */
        fun fromAppConfig(
            appConfig: JsonObject,
            languageCode: String = Locale.getDefault().language,
        ): InstancesConfig {
            // A missing, null, or non-array `INSTANCES` key means no instances.
            val instancesElement = appConfig[INSTANCES]
            if (instancesElement == null || !instancesElement.isJsonArray) {
                return InstancesConfig()
            }
            // The fallback stays empty here, so each bundled entry is parsed only from its own
            // keys.
            return fromJson(
                array = instancesElement.asJsonArray,
                languageCode = languageCode,
            )
        }
    }
}
