/*
 * Shows a read-only list of variants, each as a colour/size label with its stock text. setVariants
 * replaces the list and redraws every row, and the adapter sets no click handling.
 */
package com.ixsalia.product.retail.product.clothes

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ixsalia.db.entity.ProductEntity
import com.ixsalia.rhodolite.R

class VariantStockAdapter(private val context: Context) : RecyclerView.Adapter<VariantStockViewHolder>() {
    private var variants: List<ProductEntity> = emptyList()

    fun setVariants(data: List<ProductEntity>) {
        variants = data
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return variants.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VariantStockViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_clothes_search_result_stock, parent, false)
        return VariantStockViewHolder(view)
    }

    override fun onBindViewHolder(holder: VariantStockViewHolder, position: Int) {
        val data = variants[position]
        // Joins the colour and size names with a slash, giving for example Red/M for colour Red
        // and size M.
        holder.specificationView.text = data.clothesSizeInfo.color.name + "/" + data.clothesSizeInfo.size.name
        holder.stockView.text = data.quantityString
    }
}
