/*
 * Stores numbered records as string extras keyed record plus the index, so index 3 gives record3,
 * with the count under record_num; the count is set separately, not derived from the records.
 */
package com.renletro.transaction;

import android.content.Intent;

public class TransactionRecords extends IntentWrapper
{

    public TransactionRecords(Intent intent)
    {
        super(intent);
    }
    
    public TransactionRecords putRecord(int index, String record)
    {
        intent.putExtra("record" + index, record);
        return this;
    }
    
    public TransactionRecords setRecordNum(int num)
    {
        intent.putExtra("record_num", num);
        return this;
    }
}
