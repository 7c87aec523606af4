package com.brinodex.polarh10ecganalysis.Subscriptions;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.ProductDetails;
import com.brinodex.polarh10ecganalysis.R;

import java.util.List;

/** SubscriptionAdapter. Manages the list of subscriptions in the RecyclerView*/

public class SubscriptionAdapter extends RecyclerView.Adapter<SubscriptionAdapter.ProductDetailsViewHolder> {
    Context context;
    /**
     * Stored as passed in. getItemCount and onBindViewHolder read it directly, so any change to
     * the list must be followed by a notify call.
     */
    List<ProductDetails> products;
    RecycleViewInterface listener;

    /**SubscriptionAdapter constructor*/
    public SubscriptionAdapter(Context context, List<ProductDetails> products, RecycleViewInterface listener) {
       this.products=products;
       this.context=context;
       this.listener=listener;

    }

    /**Binds the details of the product at the given position to the card views*/
    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull ProductDetailsViewHolder holder, int position) {

        // position comes from RecyclerView and must be below products.size().
        ProductDetails product = products.get(position);
        List offers = product.getSubscriptionOfferDetails();
        holder.titleText.setText(product.getName());
        // Only element 0 of offers and element 0 of the nested list are read. An empty list at
        // either level throws IndexOutOfBoundsException and the row fails to bind.
        String period = ((ProductDetails.SubscriptionOfferDetails)offers.get(0)).getPricingPhases().getPricingPhaseList().get(0).getBillingPeriod();

        // ISO 8601 period codes become display words, so "P1M" shows as "/Month". Any other code
        // is shown unchanged, such as "/P2W".
        if (period.equals("P1W")) period = "Week";
        if (period.equals("P1M")) period = "Month";
        if (period.equals("P3M")) period = "3 Months";
        if (period.equals("P6M")) period = "6 Months";
        if (period.equals("P1Y")) period = "Year";


        holder.periodText.setText("/" + period);
        // Reads the same first offer and phase as period, so the price and the period always
        // describe the same phase.
        holder.priceText.setText(((ProductDetails.SubscriptionOfferDetails)offers.get(0)).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice());
        holder.descriptionText.setText(product.getDescription());

    }


    /**onCreateViewHolder. Called when RecyclerView needs a new ViewHolder to represent
     * an item. Inflates the subscription item layout.
     * @return A new ViewHolder that holds the inflated view.
     */
    @NonNull
    @Override
    public ProductDetailsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the item view itself. parent is
        // still passed so the layout params from the XML are kept.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_subscriptionitem,parent,false);
        return new ProductDetailsViewHolder(view);
    }

    /**
     * Returns the total number of items in the data set held by the adapter.
     *
     * @return The total number of items in this adapter.
     */
    @Override
    public int getItemCount() {
        return products.size();
    }

    /**
     * ProductDetailsViewHolder class.holds the views for adapter items
     *
     */
    public class ProductDetailsViewHolder extends RecyclerView.ViewHolder {

        TextView priceText;
        TextView titleText;
        TextView periodText;
        TextView descriptionText;

        // constructor
        public ProductDetailsViewHolder(@NonNull View itemView) {
            super(itemView);

            priceText = itemView.findViewById(R.id.priceText);
            titleText = itemView.findViewById(R.id.titleText);
            periodText = itemView.findViewById(R.id.periodText);
            descriptionText = itemView.findViewById(R.id.descriptionText);

            // view holder click listener
            itemView.setOnClickListener((v)->{
                this.onRowClicked(v);
            });
        }

        /**
         * onRowClicked. triggered when  user click a row in the RecyclerView
         * @param view of Type View
         */
        private void onRowClicked(View view) {

            // listener is the one given to the adapter constructor and is not null-checked.
            listener.onItemClick(this.getAdapterPosition());

        }
    }
}
