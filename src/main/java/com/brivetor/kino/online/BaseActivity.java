package com.brivetor.kino.online;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.Billing;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.ProductTypes;
import org.solovyev.android.checkout.Products;

import java.util.Collections;

/**
 * базовая активность: подключение к биллингу и проверка подписки
 */
public class BaseActivity extends Activity {

    // один Billing на всё приложение
    private static Billing billing;
    /**
     * Created in onCreate, so getCheckout returns null before that.
     */
    private ActivityCheckout checkout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // один Billing на приложение: новый создаётся только для нового Application
        if (billing == null || billing.getContext() != getApplicationContext()) {
            billing = new Billing(getApplicationContext(), new Billing.DefaultConfiguration() {
                @Override
                public String getPublicKey() {
                    // Ключа магазина в исходниках нет, и он не создаётся: эта строка не ключ,
                    // поэтому ни одна покупка не пройдёт проверку подписи.
                    return "NO-STORE-KEY: placeholder, not a public key";
                }
            });
        }
        // The checkout is given only the one-month subscription, so no other product is queried.
        checkout = Checkout.forActivity(this, billing, Products.create()
                .add(ProductTypes.SUBSCRIPTION, Collections.singletonList(PrefsName.BUY_1_MONTH)));
        // Each start here is paired with the stop in onDestroy.
        checkout.start();
    }

    public ActivityCheckout getCheckout() {
        return checkout;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Purchase results arrive through this activity and must be passed on, or the checkout
        // never learns the outcome.
        checkout.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Stopped before super.onDestroy so the checkout lets go of this activity while it still
        // exists.
        checkout.stop();
        super.onDestroy();
    }
}
