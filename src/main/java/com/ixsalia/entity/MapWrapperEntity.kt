package com.ixsalia.entity

import androidx.annotation.Keep
import java.io.Serializable
import java.util.HashMap

/**
 * Description: HashMap包装类
 */
@Keep
data class MapWrapperEntity<K, V> (val map: HashMap<K, V>) : Serializable
