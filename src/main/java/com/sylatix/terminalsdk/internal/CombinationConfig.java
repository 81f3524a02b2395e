package com.sylatix.terminalsdk.internal;

import com.google.gson.annotations.SerializedName;
import com.sylatix.terminalsdk.objects.TransactionType;

import java.util.ArrayList;

final class CombinationConfig {

    /**
     * List of supported combinations.
     */
    @SerializedName("supportedCombinations")
    private ArrayList<AidProfile> mSupportedCombinations;

    /**
     * List of supported Transaction types.
     */
    @SerializedName("transactionType")
    private ArrayList<TransactionType> mTransactionType;

    /**
     * Get the list of supported combinations for this configuration set.
     * @return List of supported combinations.
     */
    final ArrayList<AidProfile> getSupportedCombinations() { return mSupportedCombinations; }

    /**
     * Get the list of supported transaction types for this configuration set.
     * @return List of supported transaction types.
     */
    final ArrayList<TransactionType> getTransactionTypes() {return mTransactionType;}
}
