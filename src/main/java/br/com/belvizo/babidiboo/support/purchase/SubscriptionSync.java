/*
 * Mirrors the signed-in user's subscription in Firebase Realtime Database under subs/<uid>, as a
 * product ID and an expiry time. saveSubscription writes both fields. loadSubscriptions reads them
 * once, copies the expiry into the matching local subscription held by SubscriptionManager, and
 * then runs the caller's callback. A lazily created single instance holds the reference to the
 * subs node.
 */
package br.com.belvizo.babidiboo.support.purchase;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import br.com.belvizo.babidiboo.session.Subscription;
import br.com.belvizo.babidiboo.session.SubscriptionManager;

public class SubscriptionSync {

    private static SubscriptionSync instance;
    private FirebaseDatabase database;
    private DatabaseReference subsRef;

    private SubscriptionSync() {
        database = FirebaseDatabase.getInstance();
        subsRef = database.getReference("subs");
    }

    public static SubscriptionSync getInstance() {
        if (instance == null) {
            instance = new SubscriptionSync();
        }

        return instance;
    }

    public void saveSubscription(Subscription subscription) {
        String uid = FirebaseAuth.getInstance().getUid();

        // getTime gives epoch milliseconds, the same Long that loadSubscriptions reads back as
        // expires_date.
        subsRef.child(uid).child("expires_date").setValue(subscription.getNextPaymentDate().getTime());
        subsRef.child(uid).child("product_id").setValue((Object) subscription.getSubscriptionId());
    }

    public void loadSubscriptions(final Runnable callback) {
        String uid = FirebaseAuth.getInstance().getUid();

        // With no signed-in user nothing is read and the callback never runs.
        if (uid != null) {
            subsRef.child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // When no record exists, local state is left untouched but the callback still
                    // runs.
                    if (dataSnapshot.exists()) {

                        String subId = (String) dataSnapshot.child("product_id").getValue();
                        // The expiry is applied only to the subscription that getSubscription
                        // returns for the stored product ID.
                        long expiresDate = (Long) dataSnapshot.child("expires_date").getValue();

                        Subscription subscription = SubscriptionManager.getInstance().getSubscription(subId);
                        subscription.setNextPaymentDate(expiresDate);
                    }

                    // Runs after the expiry is applied, so callers see the updated date.
                    callback.run();
                }

                // A cancelled read runs no callback, so the caller's follow-up never happens.
                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        }
    }
}
