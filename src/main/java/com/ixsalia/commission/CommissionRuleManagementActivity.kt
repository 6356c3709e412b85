/*
 * Shows the commission rules in a grid and opens CommissionRuleCreateActivity either for a new
 * rule or for a tapped one. onCreate attaches the adapter and subscribes it to
 * viewModel.getRules(), so each emitted list replaces the adapter data and redraws the grid.
 * onResume calls reloadRules on every return to the screen. The adapter puts a header row ahead of
 * the rules, so each adapter position is one greater than its list index.
 */
package com.ixsalia.commission

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ixsalia.track.util.TrackViewHelper
import com.ixsalia.ui.ActivityRoot
import com.ixsalia.ui.recycleview.LineGridViewPadding

class CommissionRuleManagementActivity : ActivityRoot() {

    /**
     * Caches the five text views of a rule row, so a recycled row is rebound without repeating
     * findViewById lookups.
     */
    class ContentViewHolder(val itemView: View) {
        val mTvCommissionName=itemView.findViewById<TextView>(R.id.tv_commission_name)
        val mTvCommissionValidateTime=itemView.findViewById<TextView>(R.id.tv_commission_validate_time)
        val mTvCommissionCalculationRule=itemView.findViewById<TextView>(R.id.tv_commission_calculation_rule)
        val mTvCommissionApplicableStaff=itemView.findViewById<TextView>(R.id.tv_commission_applicable_staffs)
        val mTvCommissionStatus=itemView.findViewById<TextView>(R.id.tv_commission_status)
    }
    /**
     * Wraps the header row view, which shows no rule data and only gets a background in getView.
     */
    class HeaderViewHolder(val itemView: View)

    /**
     * It is an inner class so that row click listeners can call the activity's
     * startCreateActivity.
     */
    inner class RuleListAdapter (private val context: Context): BaseAdapter() {

        private val ruleList=ArrayList<CommissionRuleInfo>()
        private val headerViewType=1

        /**
         * Copies the given rules into the adapter's own list, then tells the grid to ask again for
         * the count and the views.
         */
        fun replaceData(data: List<CommissionRuleInfo>){
            with(ruleList){
                clear()
                addAll(data)
                notifyDataSetChanged()
            }
        }

        // A header row occupies position 0 whenever the list is not empty
        override fun getCount(): Int =
            if (ruleList.isNotEmpty()){
                ruleList.size+1
            }else {
                ruleList.size
            }

        /**
         * The header position returns a fresh default rule rather than list data. Other positions
         * shift back by one, so position 3 reads ruleList[2].
         */
        override fun getItem(position: Int): CommissionRuleInfo =
            if (getItemViewType(position)==headerViewType){
                CommissionRuleInfo()
            } else {
                ruleList[position-1]
            }

        override fun getItemId(position: Int): Long = 0

        override fun getViewTypeCount(): Int = 2

        /**
         * Non-header rows fall back to BaseAdapter's type 0, so the two types in use are 0 and 1,
         * which matches getViewTypeCount.
         */
        override fun getItemViewType(position: Int): Int =
            if (ruleList.isNotEmpty() && position == 0) {
                headerViewType
            }else {
                super.getItemViewType(position)
            }

        /**
         * Reuses convertView when one is given. The casts of its tag assume the grid only hands
         * back a view of the same type as the position, which the two declared view types provide.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view: View
            val contentViewHolder: ContentViewHolder?
            val headerViewHolder: HeaderViewHolder?
            if (convertView==null){
                if (getItemViewType(position)!=headerViewType){
                    view = LayoutInflater.from(context).inflate(R.layout.item_commision_rule_list_content,null)
                    contentViewHolder=ContentViewHolder(view)
                    view.tag=contentViewHolder
                    headerViewHolder=null
                }else {
                    view= LayoutInflater.from(context)
                        .inflate(R.layout.item_commision_rule_list_header,null)
                    headerViewHolder=HeaderViewHolder(view)
                    view.tag=headerViewHolder
                    contentViewHolder=null
                }
            }else if (getItemViewType(position)!=headerViewType){
                view=convertView
                contentViewHolder=view.tag as ContentViewHolder
                headerViewHolder=null
            } else {
                view=convertView
                headerViewHolder=view.tag as HeaderViewHolder
                contentViewHolder=null
            }

            if (getItemViewType(position)==headerViewType){
                headerViewHolder!!.itemView.background=ContextCompat.getDrawable(context, R.drawable.shape_color_bg_gray_only_click)
            } else{
                // The click listener captures this item, so rebinding a recycled row replaces it
                // with a listener for the new rule.
                val item=getItem(position)
                contentViewHolder!!.itemView.setOnClickListener {
                    TrackViewHelper.trackViewOnClick(it)
                    startCreateActivity(item,false)
                }
                // Alternates row shading by position. Because the header holds position 0, the
                // first rule at position 1 is white and the second at position 2 is gray.
                if (position%2==0){
                    contentViewHolder.itemView.background=ContextCompat.getDrawable(context, R.drawable.shape_color_bg_gray_only_click)
                }else {
                    contentViewHolder.itemView.background=ContextCompat.getDrawable(context, R.drawable.shape_color_bg_white_only_click)
                }
                contentViewHolder.mTvCommissionName.text=item.ruleName
                contentViewHolder.mTvCommissionValidateTime.text=CommissionRuleManager.getValidateTimeText(context,item)
                contentViewHolder.mTvCommissionApplicableStaff.text=CommissionRuleManager.getApplicableStaffNames(context,item)
                contentViewHolder.mTvCommissionCalculationRule.text=CommissionRuleManager.getRatioDescription(item,4)

                if (item.enable){
                    contentViewHolder.mTvCommissionStatus.setTextColor(Color.parseColor("#1faf4a"))
                }else {
                    contentViewHolder.mTvCommissionStatus.setTextColor(ContextCompat.getColor(context, R.color.red_color_10500))
                }
                contentViewHolder.mTvCommissionStatus.text=CommissionRuleManager.getEnableText(context, item)
            }

            return view
        }
    }

    val viewModel = CommissionRuleStore(activity)

    /**
     * Passes the rule as a Serializable extra together with the create flag. Tapped rows send
     * false with the stored rule, while the create button and the empty view send true with a new
     * default rule.
     */
    private fun startCreateActivity(info: CommissionRuleInfo,isCreate: Boolean) {
        val intent = Intent(this, CommissionRuleCreateActivity::class.java)
        intent.putExtra(CommissionRuleCreateActivity.COMMISSION_RULE_INFO, info)
        intent.putExtra(CommissionRuleCreateActivity.COMMISSION_CREATE, isCreate)
        startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window features must be requested before setContentView installs the layout.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE)
        setContentView(R.layout.activity_commision_rule_managment)
        val titleBinder= CommissionRuleBinder.bind(this)
        titleBinder.createRuleButton.setOnClickListener {
            TrackViewHelper.trackViewOnClick(it)
            startCreateActivity(CommissionRuleInfo(),true)
        }
        val adapter=RuleListAdapter(this)
        findViewById<View>(R.id.commission_rule_list_empty).setOnClickListener {
            TrackViewHelper.trackViewOnClick(it)
            startCreateActivity(CommissionRuleInfo(),true)
        }
        // The empty view appears only when getCount is 0, and that happens only when there are no
        // rules, since the header is added only to a non-empty list.
        findViewById<GridView>(R.id.commission_rule_list).setEmptyView(findViewById(R.id.commission_rule_list_empty))
        findViewById<GridView>(R.id.commission_rule_list).adapter=adapter
        findViewById<LineGridViewPadding>(R.id.commission_rule_list).setState(0)
        // Each rule list the store emits replaces the adapter data.
        viewModel.getRules().subscribe { adapter.replaceData(it) }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the return from CommissionRuleCreateActivity.
        viewModel.reloadRules()
    }

}
