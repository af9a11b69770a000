/*
 * Restores a subscription after the parental check. It first waits for SubscriptionSync to load
 * stored subscriptions, then asks SubscriptionManager whether one is active. Only if none is
 * active does it fall back to BillingManager's purchase query. Each path ends in a restored or
 * nothing-to-restore dialog.
 */
package br.com.belvizo.babidiboo.fragments;

import android.app.AlertDialog;

import androidx.fragment.app.FragmentActivity;

import br.com.belvizo.babidiboo.session.SubscriptionManager;
import br.com.belvizo.babidiboo.support.purchase.BillingManager;
import br.com.belvizo.babidiboo.support.purchase.SubscriptionSync;

/**
 * Holds the shop fragment so the dialogs and the back-stack pop use whatever activity it has when
 * the callbacks finally fire.
 */
class RestoreRunnable implements Runnable {

  final ShopFragment shopFragment;

  RestoreRunnable(ShopFragment shopFragment) {
    this.shopFragment = shopFragment;
  }

  @Override
  public void run() {
    // Wrapped as a callback so that refresh only runs after loadSubscriptions has finished.
    Runnable action = () -> {
      SubscriptionManager.getInstance().refresh();
      if (SubscriptionManager.getInstance().hasActiveSubscription()) {
        new AlertDialog.Builder(shopFragment.getActivity())
                .setTitle("Sua assinatura foi restaurada")
                .setPositiveButton(android.R.string.ok, null)
                .create().show();
        shopFragment.getActivity().getSupportFragmentManager().popBackStack();
      }
      else {
        // The first callback shows the restored dialog and leaves the shop. The second reports
        // that nothing was restored. Each re-reads the activity and does nothing if the fragment
        // no longer has one.
        BillingManager.getInstance().queryPurchases(
                () -> {
                  FragmentActivity activity1 = shopFragment.getActivity();
                  if (activity1 != null) {
                    new AlertDialog.Builder(activity1)
                            .setTitle("Sua assinatura foi restaurada")
                            .setPositiveButton(android.R.string.ok, null)
                            .create().show();
                    shopFragment.getActivity().getSupportFragmentManager().popBackStack();
                  }
                },
                () -> {
                  FragmentActivity activity1 = shopFragment.getActivity();
                  if (activity1 != null) {
                    new AlertDialog.Builder(activity1)
                            .setTitle("Nenhum item para ser restaurado")
                            .setPositiveButton(android.R.string.ok, null)
                            .create().show();
                  }
                });
      }
    };
    SubscriptionSync.getInstance().loadSubscriptions(action);
  }
}
