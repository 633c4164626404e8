/*
 * Sells six coin packages as Play Billing in-app products and adds the bought coins to the user's
 * account balance in Firebase Realtime Database. onCreate starts a live listener on the account
 * balance and builds the billing client, whose purchase listener consumes each completed purchase
 * and then credits coins. onCreateView binds the views and fills each package's amount, cost and
 * currency symbol from the CoinsTopUpDetails node. It also caches the coin counts in the
 * topUpCoinsAmount fields. onStart and the first button clicks connect billing and query each
 * product; a successful query rebinds that package's button to store the package id and launch the
 * purchase. After a purchase, performTopUpNow reads the stored id back to pick the coin count,
 * adds it to currentDepositBalance and writes the sum plus a history record.
 */
package com.draravex.esports786.Fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.draravex.esports786.DataHolder.DepositHistoryDataHolder;
import com.draravex.esports786.R;
import com.draravex.esports786.Util.KhalilProgressDialog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The three kinds of state are filled by separate asynchronous callbacks: the account balance, the
 * per-package coin counts and the stored package id. Crediting only gives the expected result once
 * the balance listener and the CoinsTopUpDetails listener have both delivered data, because until
 * then the cached balance and the amounts are 0.
 */
public class CoinsTopUpFragment extends Fragment {

    // Account Pref
    SharedPreferences accountPref;

    // Firebase Database
    FirebaseDatabase firebaseDatabase;

    // top-up coins amount
    int topUpCoinsAmount_PKG1 = 0, topUpCoinsAmount_PKG2 = 0, topUpCoinsAmount_PKG3 = 0,
            topUpCoinsAmount_PKG4 = 0, topUpCoinsAmount_PKG5 = 0, topUpCoinsAmount_PKG6 = 0;

    // current deposit balance
    double currentDepositBalance = 0;

    // Text Views
    TextView coinsAmountTV_Pkg1, coinsAmountTV_Pkg2, coinsAmountTV_Pkg3, coinsAmountTV_Pkg4,
            coinsAmountTV_Pkg5, coinsAmountTV_Pkg6, coinsCostTV_Pkg1, coinsCostTV_Pkg2,
            coinsCostTV_Pkg3, coinsCostTV_Pkg4, coinsCostTV_Pkg5, coinsCostTV_Pkg6,
            coinsCurrencySymbolTV_Pkg1, coinsCurrencySymbolTV_Pkg2, coinsCurrencySymbolTV_Pkg3,
            coinsCurrencySymbolTV_Pkg4, coinsCurrencySymbolTV_Pkg5, coinsCurrencySymbolTV_Pkg6;

    // Buttons
    Button buyPkg1Btn, buyPkg2Btn, buyPkg3Btn, buyPkg4Btn, buyPkg5Btn, buyPkg6Btn;
    /**
     * Holds the id of the package whose buy button was last pressed, under the key of the same
     * name. The purchase callback only receives Purchase objects, so this stored id is how
     * performTopUpNow decides which coin count to credit.
     */
    SharedPreferences currentSelectedTopUpPackage;
    /**
     * Static, so one client is shared by every instance of this fragment, and each onCreate
     * replaces it with a new client bound to that instance's listener. All connect, query, launch
     * and consume calls in the class go through it.
     */
    static BillingClient billingClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The balance listener is attached here, before any view exists, so that
        // currentDepositBalance has usually been filled by the time a purchase completes.
        super.onCreate(savedInstanceState);


        // Shared Preferences
        accountPref = getActivity().getSharedPreferences("accountPref", Context.MODE_PRIVATE);

        // Firebase
        firebaseDatabase = FirebaseDatabase.getInstance();

        // Get Current Deposit Balance Details From Firebase
        getCurrentDepositBalanceDetails();

        // Current Selected Top Up Package
        currentSelectedTopUpPackage = getActivity().getSharedPreferences("currentSelectedTopUpPackage", Context.MODE_PRIVATE);

        // Create Object of BillingClient
        billingClient = BillingClient.newBuilder(getActivity()).enablePendingPurchases().setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {

                // Other purchases are handled only when the response is OK and the list is
                // non-null; any other code falls to the two branches below.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {

                    for (Purchase purchase : list) {
                        // enablePendingPurchases lets purchases arrive in a PENDING state; those
                        // entries are skipped here and get neither consumption nor coins in this
                        // callback.
                        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                            continue;
                        }
                        // Consuming the purchase lets the same in-app product be bought again. The
                        // consumption runs asynchronously and crediting does not wait for its
                        // result.
                        handlePurchase(getActivity(), purchase);
                        Toast.makeText(getActivity(), "Purchase successful ✅", Toast.LENGTH_SHORT).show();
                        // The credit runs 1000 ms later on the thread that created the Handler.
                        // Each PURCHASED entry schedules its own credit, and each credit reads the
                        // same stored package id. For example, a list with two purchased entries
                        // credits that package twice.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                performTopUpNow();
                            }
                        }, 1000);
                    }

                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                    // Cancelling in the purchase sheet only shows this message, so the balance and
                    // the stored package id are left unchanged.
                    Toast.makeText(getActivity(), "User canceled the purchase", Toast.LENGTH_SHORT).show();
                } else {
                    // Any other response code ends up here, as does an OK code with a null list.
                    Toast.makeText(getActivity(), "something went wrong - 302", Toast.LENGTH_SHORT).show();
                }

            }
        }).build();

    }

    /**
     * Maps the stored package id to the cached coin count of that package. When nothing is stored,
     * the default "package2" is used. An id outside package1 to package6 matches no case and
     * credits nothing. For example, a stored "package4" with topUpCoinsAmount_PKG4 = 500 calls
     * addTopUpCoinsIntoDepositWallet(500).
     */
    private void performTopUpNow() {

        switch (currentSelectedTopUpPackage.getString("currentSelectedTopUpPackage", "package2")) {
            case "package1":
                addTopUpCoinsIntoDepositWallet(topUpCoinsAmount_PKG1);
                break;
            case "package2":
                addTopUpCoinsIntoDepositWallet(topUpCoinsAmount_PKG2);
                break;
            case "package3":
                addTopUpCoinsIntoDepositWallet(topUpCoinsAmount_PKG3);
                break;
            case "package4":
                addTopUpCoinsIntoDepositWallet(topUpCoinsAmount_PKG4);
                break;
            case "package5":
                addTopUpCoinsIntoDepositWallet(topUpCoinsAmount_PKG5);
                break;
            case "package6":
                addTopUpCoinsIntoDepositWallet(topUpCoinsAmount_PKG6);
                break;
        }

    }

    /**
     * The listener is persistent, so currentDepositBalance follows every change to the account,
     * including the write made by addTopUpCoinsIntoDepositWallet. The account key is the stored
     * mobileNumber, with an empty string when none is saved.
     */
    private void getCurrentDepositBalanceDetails() {

        firebaseDatabase.getReference("Accounts")
                .child(accountPref.getString("mobileNumber", ""))
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {

                        // accountBalance is read as text and parsed as a double, so the stored
                        // value must be numeric. For example, 150 becomes 150.0.
                        currentDepositBalance = Double.parseDouble(snapshot.child("accountBalance").getValue().toString());

                    }

                    // A cancelled read is ignored, so the balance keeps its last value, which is 0
                    // if no data ever arrived.
                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });

    }

    /**
     * Writes an absolute balance, not an increment: the value is the locally cached balance plus
     * the package amount. For example, a cached 150.0 plus 100 writes 250.0 to accountBalance.
     */
    private void addTopUpCoinsIntoDepositWallet(int topUpCoinsAmount) {

        // The sum uses whatever balance the listener last delivered. A change made elsewhere that
        // has not reached this listener yet is not included.
        double newDepositBalance = currentDepositBalance + topUpCoinsAmount;

        firebaseDatabase.getReference("Accounts")
                .child(accountPref.getString("mobileNumber", ""))
                .child("accountBalance")
                .setValue(newDepositBalance)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {

                        // The history entry is written only after the balance write succeeds, so a
                        // failed write leaves no history record.
                        if (task.isSuccessful()) {

                            Toast.makeText(getActivity(), "Top-Up Successful ✅", Toast.LENGTH_LONG).show();

                            // Current Date & Time
                            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss a", Locale.getDefault());
                            // The pattern gives a day-month-year date, a 24-hour time and an AM/PM
                            // marker. The same string serves as the child key and as a field of
                            // the record, so two top-ups stamped in the same second share one key
                            // and the second overwrites the first.
                            String currentDateAndTime = sdf.format(new Date());

                            // The amount is stored in the history record as text. For example, 100
                            // becomes "100".
                            String depositAmount = String.valueOf(topUpCoinsAmount);

                            // Maintain Deposit History
                            firebaseDatabase.getReference("Accounts")
                                    .child(accountPref.getString("mobileNumber", null))
                                    .child("DepositHistory")
                                    .child(currentDateAndTime)
                                    .setValue(new DepositHistoryDataHolder(depositAmount, currentDateAndTime));

                        } else {
                            // A failed balance write only shows this message. No retry is made,
                            // and no history entry is written.
                            Toast.makeText(getActivity(), "Something went wrong - 302", Toast.LENGTH_SHORT).show();
                        }

                    }
                });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The views are bound here, in onCreateView, because the database listener below and
        // onViewCreated both use these fields.
        View rootView = inflater.inflate(R.layout.fragment_coins_top_up, container, false);

        coinsAmountTV_Pkg1 = rootView.findViewById(R.id.coinsAmountTv_pkg1);
        coinsAmountTV_Pkg2 = rootView.findViewById(R.id.coinsAmountTv_pkg2);
        coinsAmountTV_Pkg3 = rootView.findViewById(R.id.coinsAmountTv_pkg3);
        coinsAmountTV_Pkg4 = rootView.findViewById(R.id.coinsAmountTv_pkg4);
        coinsAmountTV_Pkg5 = rootView.findViewById(R.id.coinsAmountTv_pkg5);
        coinsAmountTV_Pkg6 = rootView.findViewById(R.id.coinsAmountTv_pkg6);

        coinsCostTV_Pkg1 = rootView.findViewById(R.id.coinsCostTv_pkg1);
        coinsCostTV_Pkg2 = rootView.findViewById(R.id.coinsCostTv_pkg2);
        coinsCostTV_Pkg3 = rootView.findViewById(R.id.coinsCostTv_pkg3);
        coinsCostTV_Pkg4 = rootView.findViewById(R.id.coinsCostTv_pkg4);
        coinsCostTV_Pkg5 = rootView.findViewById(R.id.coinsCostTv_pkg5);
        coinsCostTV_Pkg6 = rootView.findViewById(R.id.coinsCostTv_pkg6);

        coinsCurrencySymbolTV_Pkg1 = rootView.findViewById(R.id.coinsCurrencySymbolTv_pkg1);
        coinsCurrencySymbolTV_Pkg2 = rootView.findViewById(R.id.coinsCurrencySymbolTv_pkg2);
        coinsCurrencySymbolTV_Pkg3 = rootView.findViewById(R.id.coinsCurrencySymbolTv_pkg3);
        coinsCurrencySymbolTV_Pkg4 = rootView.findViewById(R.id.coinsCurrencySymbolTv_pkg4);
        coinsCurrencySymbolTV_Pkg5 = rootView.findViewById(R.id.coinsCurrencySymbolTv_pkg5);
        coinsCurrencySymbolTV_Pkg6 = rootView.findViewById(R.id.coinsCurrencySymbolTv_pkg6);

        buyPkg1Btn = rootView.findViewById(R.id.buyBtn_pkg1);
        buyPkg2Btn = rootView.findViewById(R.id.buyBtn_pkg2);
        buyPkg3Btn = rootView.findViewById(R.id.buyBtn_pkg3);
        buyPkg4Btn = rootView.findViewById(R.id.buyBtn_pkg4);
        buyPkg5Btn = rootView.findViewById(R.id.buyBtn_pkg5);
        buyPkg6Btn = rootView.findViewById(R.id.buyBtn_pkg6);


        // Firebase
        firebaseDatabase = FirebaseDatabase.getInstance();
        // Listens to CoinsTopUpDetails continuously. Each child package1 to package6 must hold
        // coinsAmount, coinsCost and coinsCurrencySymbol, and every update rewrites all eighteen
        // texts and the six cached amounts.
        firebaseDatabase.getReference("CoinsTopUpDetails")
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {

                        // Set Coins Amount
                        coinsAmountTV_Pkg1.setText(snapshot.child("package1")
                                .child("coinsAmount").getValue().toString());

                        coinsAmountTV_Pkg2.setText(snapshot.child("package2")
                                .child("coinsAmount").getValue().toString());

                        coinsAmountTV_Pkg3.setText(snapshot.child("package3")
                                .child("coinsAmount").getValue().toString());

                        coinsAmountTV_Pkg4.setText(snapshot.child("package4")
                                .child("coinsAmount").getValue().toString());

                        coinsAmountTV_Pkg5.setText(snapshot.child("package5")
                                .child("coinsAmount").getValue().toString());

                        coinsAmountTV_Pkg6.setText(snapshot.child("package6")
                                .child("coinsAmount").getValue().toString());


                        // Set Coins Cost
                        coinsCostTV_Pkg1.setText(snapshot.child("package1")
                                .child("coinsCost").getValue().toString());

                        coinsCostTV_Pkg2.setText(snapshot.child("package2")
                                .child("coinsCost").getValue().toString());

                        coinsCostTV_Pkg3.setText(snapshot.child("package3")
                                .child("coinsCost").getValue().toString());

                        coinsCostTV_Pkg4.setText(snapshot.child("package4")
                                .child("coinsCost").getValue().toString());

                        coinsCostTV_Pkg5.setText(snapshot.child("package5")
                                .child("coinsCost").getValue().toString());

                        coinsCostTV_Pkg6.setText(snapshot.child("package6")
                                .child("coinsCost").getValue().toString());


                        // Set Coins Currency Symbol
                        coinsCurrencySymbolTV_Pkg1.setText(snapshot.child("package1")
                                .child("coinsCurrencySymbol").getValue().toString());

                        coinsCurrencySymbolTV_Pkg2.setText(snapshot.child("package2")
                                .child("coinsCurrencySymbol").getValue().toString());

                        coinsCurrencySymbolTV_Pkg3.setText(snapshot.child("package3")
                                .child("coinsCurrencySymbol").getValue().toString());

                        coinsCurrencySymbolTV_Pkg4.setText(snapshot.child("package4")
                                .child("coinsCurrencySymbol").getValue().toString());

                        coinsCurrencySymbolTV_Pkg5.setText(snapshot.child("package5")
                                .child("coinsCurrencySymbol").getValue().toString());

                        coinsCurrencySymbolTV_Pkg6.setText(snapshot.child("package6")
                                .child("coinsCurrencySymbol").getValue().toString());


                        // set top-up coins amount
                        topUpCoinsAmount_PKG1 = Integer.parseInt(snapshot.child("package1")
                                .child("coinsAmount").getValue().toString());

                        // The cached amounts are parsed with Integer.parseInt, so coinsAmount must
                        // be a whole number. "500" gives 500, while "500.5" would throw
                        // NumberFormatException.
                        topUpCoinsAmount_PKG2 = Integer.parseInt(snapshot.child("package2")
                                .child("coinsAmount").getValue().toString());

                        topUpCoinsAmount_PKG3 = Integer.parseInt(snapshot.child("package3")
                                .child("coinsAmount").getValue().toString());

                        topUpCoinsAmount_PKG4 = Integer.parseInt(snapshot.child("package4")
                                .child("coinsAmount").getValue().toString());

                        topUpCoinsAmount_PKG5 = Integer.parseInt(snapshot.child("package5")
                                .child("coinsAmount").getValue().toString());

                        topUpCoinsAmount_PKG6 = Integer.parseInt(snapshot.child("package6")
                                .child("coinsAmount").getValue().toString());

                    }

                    // If the read is cancelled, the texts keep their layout values and every
                    // cached amount stays 0, so a purchase would credit 0 coins.
                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // These first listeners do not buy anything. Each click opens a billing connection and
        // queries its product, and a successful query replaces the button's listener with one that
        // launches the purchase. After that, the next click starts the purchase. onStart's queries
        // do the same replacement, so these listeners apply only until a query succeeds.
        super.onViewCreated(view, savedInstanceState);

        buyPkg1Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                billingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingServiceDisconnected() {
                        Toast.makeText(getActivity(), "Billing Service Disconnected", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                        // The setup message appears for every result. The product query runs only
                        // when the response code is OK.
                        Toast.makeText(getActivity(), "Billing Setup Finished", Toast.LENGTH_SHORT).show();
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            getProductDetails(getActivity(), "package1", buyPkg1Btn);
                        }
                    }
                });

            }
        });

        buyPkg2Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                billingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingServiceDisconnected() {
                        Toast.makeText(getActivity(), "Billing Service Disconnected", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                        Toast.makeText(getActivity(), "Billing Setup Finished", Toast.LENGTH_SHORT).show();
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            getProductDetails(getActivity(), "package2", buyPkg2Btn);
                        }
                    }
                });

            }
        });

        buyPkg3Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                billingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingServiceDisconnected() {
                        Toast.makeText(getActivity(), "Billing Service Disconnected", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                        Toast.makeText(getActivity(), "Billing Setup Finished", Toast.LENGTH_SHORT).show();
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            getProductDetails(getActivity(), "package3", buyPkg3Btn);
                        }
                    }
                });

            }
        });

        buyPkg4Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                billingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingServiceDisconnected() {
                        Toast.makeText(getActivity(), "Billing Service Disconnected", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                        Toast.makeText(getActivity(), "Billing Setup Finished", Toast.LENGTH_SHORT).show();
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            getProductDetails(getActivity(), "package4", buyPkg4Btn);
                        }
                    }
                });

            }
        });

        buyPkg5Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                billingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingServiceDisconnected() {
                        Toast.makeText(getActivity(), "Billing Service Disconnected", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                        Toast.makeText(getActivity(), "Billing Setup Finished", Toast.LENGTH_SHORT).show();
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            getProductDetails(getActivity(), "package5", buyPkg5Btn);
                        }
                    }
                });

            }
        });

        buyPkg6Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                billingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingServiceDisconnected() {
                        Toast.makeText(getActivity(), "Billing Service Disconnected", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                        Toast.makeText(getActivity(), "Billing Setup Finished", Toast.LENGTH_SHORT).show();
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            getProductDetails(getActivity(), "package6", buyPkg6Btn);
                        }
                    }
                });

            }
        });



    }


    /**
     * Queries one in-app product whose id is the same string as the database package key. It then
     * rebinds buyButton so that a click records that id and opens the purchase sheet. The same
     * string is later matched in performTopUpNow's switch, so product ids, database keys and
     * switch cases must stay identical. When the query is not OK or returns no details, the button
     * keeps its current listener.
     */
    public void getProductDetails(Activity activity, String productID, Button buyButton) {

        List<String> productIDs = new ArrayList<>();
        productIDs.add(productID);

        SkuDetailsParams getProductDetailsQuery = SkuDetailsParams.newBuilder()
                .setSkusList(productIDs)
                .setType(BillingClient.SkuType.INAPP)
                .build();

        billingClient.querySkuDetailsAsync(getProductDetailsQuery, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                        && list != null && !list.isEmpty()) {

                    // Only one id was requested, so the first entry is taken as that product's
                    // details.
                    SkuDetails itemInfo = list.get(0);

                    buyButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The package id is stored before the billing flow opens, so the
                            // purchase callback can read which package was bought.
                            SharedPreferences.Editor currentSelectedTopUpPackageEditor = currentSelectedTopUpPackage.edit();
                            currentSelectedTopUpPackageEditor.putString("currentSelectedTopUpPackage", productID);
                            currentSelectedTopUpPackageEditor.apply();
                            // commit writes the value synchronously on the calling thread, in
                            // addition to the asynchronous apply above, so the stored id is on
                            // disk before the purchase sheet appears.
                            currentSelectedTopUpPackageEditor.commit();

                            BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                                    .setSkuDetails(itemInfo)
                                    .build();

                            // The result of this flow comes back through the
                            // PurchasesUpdatedListener set in onCreate, not through a return value
                            // here.
                            billingClient.launchBillingFlow(activity, purchaseParams);

                        }
                    });

                }

            }
        });

    }

    /**
     * Consumes a purchase by its token so that the consumable product can be bought again. Only an
     * OK result shows a message; other results are silent.
     */
    public void handlePurchase(Activity activity, Purchase purchase) {

        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();

        billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Toast.makeText(activity, "Consumed Sccessfully", Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    @Override
    public void onStart() {
        // A loading dialog covers the first 3000 ms while the billing connection and the six
        // product queries run.
        super.onStart();

        KhalilProgressDialog khalilProgressDialog = new KhalilProgressDialog(getActivity(), "Loading Available Packages", R.raw.loading, false);
        khalilProgressDialog.showProgressDialog();

        // Connects immediately and then once more after the delay. The second setup repeats all
        // six queries, rebinding the buttons again with fresh product details.
        startGooglePayConnection();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startGooglePayConnection();
                // The dialog is dismissed on a timer, not when the queries finish, so a button may
                // still have its first listener when the dialog closes.
                khalilProgressDialog.dismissProgressDialog();
            }
        }, 3000);

    }

    /**
     * Opens the billing connection and, on an OK setup result, queries each of the six products
     * separately. Each query runs asynchronously and rebinds only its own button, so buttons can
     * become ready in any order. A lost connection only shows a message.
     */
    public void startGooglePayConnection () {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                Toast.makeText(getActivity(), "Billing Service Disconnected", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    getProductDetails(getActivity(), "package1", buyPkg1Btn);
                    getProductDetails(getActivity(), "package2", buyPkg2Btn);
                    getProductDetails(getActivity(), "package3", buyPkg3Btn);
                    getProductDetails(getActivity(), "package4", buyPkg4Btn);
                    getProductDetails(getActivity(), "package5", buyPkg5Btn);
                    getProductDetails(getActivity(), "package6", buyPkg6Btn);
                }

            }
        });
    }

}
