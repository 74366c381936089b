/*
 * Stand-in for androidx.media3.common.TrackSelectionParameters: an immutable value (equals by
 * content) holding disabled track types, "select text by default" and per-type overrides, changed
 * through buildUpon(). The stand-in ExoPlayer applies it when it marks tracks as selected.
 */
package androidx.media3.common

class TrackSelectionParameters internal constructor(
    val disabledTrackTypes: Set<Int> = emptySet(),
    val selectTextByDefault: Boolean = false,
    /** At most one override per track type, keyed by type. */
    val overrides: Map<Int, TrackSelectionOverride> = emptyMap()
) {
    fun buildUpon() = Builder(this)

    override fun equals(other: Any?) = other is TrackSelectionParameters &&
        other.disabledTrackTypes == disabledTrackTypes &&
        other.selectTextByDefault == selectTextByDefault &&
        other.overrides == overrides
    override fun hashCode() = (disabledTrackTypes.hashCode() * 31 + selectTextByDefault.hashCode()) * 31 + overrides.hashCode()

    class Builder internal constructor(from: TrackSelectionParameters) {
        private val disabled = from.disabledTrackTypes.toMutableSet()
        private var textByDefault = from.selectTextByDefault
        private val overrides = from.overrides.toMutableMap()

        fun clearOverridesOfType(trackType: Int) = apply { overrides.remove(trackType) }
        fun setTrackTypeDisabled(trackType: Int, disabled: Boolean) = apply {
            if (disabled) this.disabled += trackType else this.disabled -= trackType
        }
        fun setSelectTextByDefault(selectTextByDefault: Boolean) = apply { textByDefault = selectTextByDefault }
        fun setOverrideForType(override: TrackSelectionOverride) = apply { overrides[override.type] = override }
        fun build() = TrackSelectionParameters(disabled.toSet(), textByDefault, overrides.toMap())
    }
}
