/*
 * Records one FeatureUse tracking event with the feature name for each call.
 */
package com.ixsalia.main

import com.ixsalia.track.TrackManager
import org.json.JSONObject

/**
 * 功能使用统计：每使用一次记一条 "FeatureUse" 埋点。
 */
object FeatureStats {
    fun record(feature: String) {
        TrackManager.track("FeatureUse", JSONObject().put("feature", feature))
    }
}
