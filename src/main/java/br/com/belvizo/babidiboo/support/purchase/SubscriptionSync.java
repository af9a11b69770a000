package br.com.belvizo.babidiboo.support.purchase;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.d_2;
import com.google.firebase.database.g_2;
import com.google.firebase.database.p;

import br.com.belvizo.babidiboo.session.Subscription;
import br.com.belvizo.babidiboo.session.SubscriptionManager;

public class SubscriptionSync {

    private static SubscriptionSync instance;
    private g_2 database;
    private d_2 subsRef;

    private SubscriptionSync() {
        database = g_2.b();
        subsRef = database.a("subs");
    }

    public static SubscriptionSync getInstance() {
        if (instance == null) {
            instance = new SubscriptionSync();
        }

        return instance;
    }

    public void saveSubscription(Subscription subscription) {
        String uid = FirebaseAuth.getInstance().b();

        subsRef.a(uid).a("expires_date").a(subscription.getNextPaymentDate().getTime());
        subsRef.a(uid).a("product_id").a((Object) subscription.getSubscriptionId());
    }

    public void loadSubscriptions(final Runnable callback) {
        String uid = FirebaseAuth.getInstance().b();

        if (uid != null) {
            subsRef.a(uid).a(new p() {
                @Override
                public void a(com.google.firebase.database.a_2 dataSnapshot) {
                    if (dataSnapshot.a()) {

                        String subId = (String) dataSnapshot.a("product_id").d();
                        long expiresDate = (Long) dataSnapshot.a("expires_date").d();

                        Subscription subscription = SubscriptionManager.getInstance().getSubscription(subId);
                        subscription.setNextPaymentDate(expiresDate);
                    }

                    callback.run();
                }

                @Override
                public void a(com.google.firebase.database.b_2 databaseError) {
                }
            });
        }
    }
}
