package app.orderview;

import android.content.Context;

import com.facebook.react.views.view.g_2;

public class OrderView extends g_2
{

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
