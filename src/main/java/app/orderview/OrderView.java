/*
 * A React Native view group that carries one string key, stored and read through plain accessors
 * with no other effect on the view.
 */
package app.orderview;

import android.content.Context;

import com.facebook.react.views.view.ReactViewGroup;

public class OrderView extends ReactViewGroup
{

    /**
     * Null until setOrderKey is called; nothing here assigns a default.
     */
    private String orderKey;

    public OrderView(Context context)
    {

        super(context);

    }

    public String getOrderKey()
    {

        return orderKey;

    }

    public void setOrderKey(String orderKey)
    {

        this.orderKey = orderKey;

    }
}
