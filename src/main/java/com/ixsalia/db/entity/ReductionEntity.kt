/*
 * Pairs a consumption amount with a reduction amount under an id, and can travel between Android
 * components either as Serializable or as a Parcel. The Parcel constructor reads id,
 * consumptionAmount and reductionAmount in the order writeToParcel writes them, so both must
 * change together.
 */
package com.ixsalia.db.entity

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class ReductionEntity(
        var id: Long,
        var consumptionAmount: Double,
        var reductionAmount: Double
) : Serializable, Parcelable {

    constructor(parcel: Parcel) : this(
            parcel.readLong(),
            parcel.readDouble(),
            parcel.readDouble()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeDouble(consumptionAmount)
        parcel.writeDouble(reductionAmount)
    }

    override fun describeContents(): Int {
        return 0
    }

    class ReductionParcelCreator : Parcelable.Creator<ReductionEntity> {
        override fun createFromParcel(parcel: Parcel): ReductionEntity {
            return ReductionEntity(parcel)
        }

        override fun newArray(size: Int): Array<ReductionEntity?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR = ReductionParcelCreator()
    }
}
