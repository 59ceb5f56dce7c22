/*
 * Mutable bag of per-transaction state, such as card, amount, EMV, PIN, printing and batch fields,
 * each with a default and read or written directly or through simple accessors. No method here
 * computes or validates anything: each setter stores its argument and each getter returns its
 * field. The constructor keeps the Context and opens the term_file SharedPreferences with an
 * editor, the same file TerminalConfig uses, but no method of this class reads or writes it.
 */
package com.renletro.transaction;

import android.content.Context;
import android.content.SharedPreferences;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;

public class TransactionData
{
    public byte[] ackData = null;
    public byte[] cardData = null;
    public byte[] macBlock = null;
    public byte[] sendData = null;
    public byte[] responseData = null;
    public byte status = 0;
    public boolean connected = false;
    public boolean sigRequired = false;
    public int retryCount = 0;
    public int pinTries = 0;
    public int step = 0;
    public String operatorId = "";
    public int count = 0;
    public int offset = 0;
    public int lastError = 0;
    public long timestamp = 0;
    /**
     * amountValue starts at zero and is independent of the string amount fields; setAmount changes
     * only amount.
     */
    public BigInteger amountValue = new BigInteger("0");
    /**
     * Money values such as cashAmount, balance and totalAmount are strings defaulting to "0",
     * while amount and cashbackAmount default to "0.00", so formats differ between fields.
     */
    public String cashAmount = "0";
    public String balance = "0";
    public String totalAmount = "0";
    public String exchangeRate = "0";
    public String fee = "0";
    public String discount = "0";
    public String tip = "0";
    public String cashback = "0";
    public int maxLen = 0;
    public int minLen = 0;
    public String cardNumber = "";
    public String expiry = "";
    public String holderName = "";
    public String serviceCode = "";
    public int entryCount = 0;
    public int maxEntries = 0;
    public int readCount = 0;
    public int errorCount = 0;
    public boolean online = false;
    public int maxRetry = 0;
    public int sequence = 0;
    public boolean printed = false;
    public boolean signed = false;
    public boolean reversed = false;
    public boolean voided = false;
    public boolean refunded = false;
    /**
     * deviceMask copies AppConstants.flagBit0 when the object is built; since that field is not
     * final, a later change to it does not alter existing objects.
     */
    public int deviceMask = AppConstants.flagBit0;
    public String message = "";
    public HashMap extras = null;
    public int index = 0;
    public int total = 0;
    public String transactionRef = "";
    public String surcharge = "0";
    public boolean tipEnabled = false;
    
    public String amount = "0.00";
    public int slot = 0;
    public int lineCount = 0;
    public int pageCount = 0;
    public TransactionRequest request = null;
    public int keyIndex = 0;
    public String hint = "";
    
    public String remark = "";
    
    public int priority = 0;
    /**
     * setRawData stores a copy here rather than the caller's array.
     */
    public byte[]rawData;
    public String merchantCode = null;
    public String terminalCode = null;
    public String shopCode = null;
    public String batchPrefix = null;
    public String encryptedPin = null;
    public String panBlock = null;
    public String track1 = null;
    public String track2 = null;
    /**
     * workMode starts at 1, unlike most int fields, which start at 0.
     */
    public int workMode = 1;
    public boolean manualEntry = false;
    public String receiptHeader = null;
    /**
     * Terminal, merchant and serial numbers default to eight zero digits and batchNumber to
     * "000001"; these are separate from the null batchNo set through setBatchNo.
     */
    public String terminalNo = "00000000";
    public String merchantNo = "00000000";
    public String posSerial = "00000000";
    public String tradeNote = "";
    public String bankId = null;
    public String cardIssuer = "";
    public String authResp = null;
    public String batchNumber = "000001";
    public String tlvData = null;
    public String scriptResult = null;
    public String issuerData = null;
    public String cvmResult = null;
    public String cryptogram = null;
    public String promptText = "";
    public String messageLine = "";
    public String displayLine = "";
    public boolean pinBypass = false;
    public int retryLimit = 0;
    public int pinLimit = 0;
    public String cashbackAmount = "0.00";
    public boolean fallback = false;
    public int fallbackCount = 0;
    public String ecData = "";
    public String aidName = "";
    public int lastStatus = 0;
    public boolean processedFlag = false;
    /**
     * batchNo, traceNo, settleDate, referenceNo, receiptNo and the other uninitialised String
     * fields start as null, so their getters return null until set.
     */
    public String batchNo;
    public String traceNo;
    public int mode;
    public boolean pinRequired = false;
    public int chipStatus = 0;
    public String settleDate;
    public String referenceNo;
    public String ecBalance;
    public String receiptNo;
    /**
     * txnType and posType default to 0 while the string transType defaults to "01"; the int and
     * string type fields are not kept in step.
     */
    public int txnType;
    public int posType;
    public byte[] pinData;

    public boolean magstripe = false;
    public boolean emvSupported = false;
    public boolean contactless = false;

    public boolean cvmDone = false;
    /**
     * autoPrint defaults to true and has no setter here, so only direct assignment changes it.
     */
    public boolean autoPrint = true;
    public boolean cancelFlag = false;
    public byte cvm = 0;
    public String cardAid = "";
    public List recordList = null;
    public String cardSeqNo;
    public int cardCount = 0;
    /**
     * recordIndexes has 10 slots and recordValues 20, both fixed in size; recordCount is a
     * separate counter that nothing here ties to them.
     */
    public int[] recordIndexes = new int[10];
    public int recordCount = 0;
    public String[] recordValues = new String[20];
    public String settleAmount = "0";
    public boolean settled = false;
    public String cashierNo = "";
    public String localTime;
    
    public int pinStatus = 0;
    public String accountType = "";
    public String merchantAccount = "";
    public String storeName = "";
    public String printerText = "";

    public String transType="01";
    public String fixedKey = "123456789087654321";
    public String referenceText = "";
    public String printFormat = "";
    public String lineText = "";
    public String amountText = "";
    public String dateText = "";
    public String goodsCode = "goodscode";
    /**
     * defaultAmount is 10 zero characters and zeroAmount is 12.
     */
    public String defaultAmount = "0000000000";
    public String zeroAmount = "000000000000";
    public String cardMedia = null;
    public String emvConfig = null;
    public byte[] emvData = null;
    public byte[] aidData = null;
    public byte[] keyBlock = null;
    public byte[] macKey = null;
    public String operator = "";
    public int operatorLevel = 0;
    public String voucherNo = null;
    /**
     * Context and prefs are set by the only constructor, so a Context is always required to build
     * this object.
     */
    public Context context;
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;
    public String issuerName = null;
    public String acquirerName = null;
    public String extraText = "";
    public String extraNote = "";
    
    public void setDeviceMask(int mask)
    {
        deviceMask = mask;
    }
    public void setChipStatus(int status)
    {
        chipStatus = status;
    }
    public int getMode()
    {
        return mode;
    }
    public void setMode(int mode)
    {
        this.mode = mode;
    }
    public int getPosType()
    {
        return posType;
    }
    public void setPosType(int posType)
    {
        this.posType = posType;
    }
    public String getBatchNo()
    {
        return batchNo;
    }
    public int getMaxRetry()
    {
        return maxRetry;
    }
    public void setMaxRetry(int maxRetry)
    {
        this.maxRetry = maxRetry;
    }
    public String getReferenceNo()
    {
        return referenceNo;
    }
    public String getTraceNo()
    {
        return traceNo;
    }
    /**
     * isOnline, isSigned and isMagstripe read fields that have no setters here.
     */
    public boolean isOnline()
    {
        return online;
    }
    public boolean isSigned()
    {
        return signed;
    }
    public String getCardNumber()
    {
        return cardNumber;
    }
    public TransactionRequest getRequest()
    {
        return request;
    }
    /**
     * The request is stored by reference, so later changes made through it are visible here.
     */
    public void setRequest(TransactionRequest request)
    {
        this.request = request;
    }
    public String getTransactionRef()
    {
        return transactionRef;
    }
    public String getAmount()
    {
        return amount;
    }
    public void setAmount(String amount)
    {
        this.amount = amount;
    }
    public String getPromptText()
    {
        return promptText;
    }
    public void setPromptText(String text)
    {
        promptText = text;
    }
    public void setRemark(String remark)
    {
        this.remark = remark;
    }
    public void setTransactionRef(String ref)
    {
        transactionRef = ref;
    }
    /**
     * ecBalance is separate from the balance field, which keeps its "0" default.
     */
    public void setEcBalance(String balance)
    {
        ecBalance = balance;
    }
    public void setBatchNo(String batchNo)
    {
        this.batchNo = batchNo;
    }
    public void setReferenceNo(String referenceNo)
    {
        this.referenceNo = referenceNo;
    }
    public void setTraceNo(String traceNo)
    {
        this.traceNo = traceNo;
    }
    public void setCardSeqNo(String cardSeqNo)
    {
        this.cardSeqNo = cardSeqNo;
    }
    public void setLocalTime(String localTime)
    {
        this.localTime = localTime;
    }
    public void setReceiptNo(String receiptNo)
    {
        this.receiptNo = receiptNo;
    }
    public boolean isContactless()
    {
        return contactless;
    }
    public void setRawData(byte[] data)
    {
        // A null argument clears rawData; otherwise a new array of the same length is filled, so a
        // 16-byte input gives a fresh 16-byte copy that later changes to the caller's array do not
        // reach.
        if (null == data)
        {
            rawData = null;
            return;
        }
        rawData = new byte[data.length];
        System.arraycopy(data, 0, rawData, 0, data.length);
    }
    public void setSettleDate(String settleDate)
    {
        this.settleDate = settleDate;
    }
    public boolean isEmvSupported()
    {
        return emvSupported;
    }
    public void setEmvSupported(boolean supported)
    {
        emvSupported = supported;
    }
    /**
     * Only the boolean changes; the cvm byte and the cvmResult string are left as they were.
     */
    public void setCvmDone(boolean done)
    {
        cvmDone = done;
    }
    public String getCardSeqNo()
    {
        return cardSeqNo;
    }
    public void setContactless(boolean contactless)
    {
        this.contactless = contactless;
    }
    public void setCancelFlag(boolean cancel)
    {
        cancelFlag = cancel;
    }
    public boolean isAutoPrint()
    {
        return autoPrint;
    }
    public void setPinRequired(boolean required)
    {
        pinRequired = required;
    }
    public boolean isPinRequired()
    {
        return pinRequired;
    }
    public int getTxnType()
    {
        return txnType;
    }
    public void setTxnType(int txnType)
    {
        this.txnType = txnType;
    }
    public void setPinData(byte[] data)
    {
        // Unlike setRawData, the PIN array is stored as is, so the caller and this object share
        // it.
        pinData = data;
    }
    public byte[] getPinData()
    {
        // Returns the stored array itself, not a copy.
        return pinData;
    }
    public int getWorkMode()
    {
        return workMode;
    }
    public boolean isMagstripe()
    {
        return magstripe;
    }
    /**
     * The list is stored by reference and is raw-typed, so element types are not checked.
     */
    public void setRecordList(List list)
    {
        recordList = list;
    }
    public TransactionData(Context context)
    {
        this.context = context;
        // getSharedPreferences returns the same instance for a file name within a process, so this
        // object and TerminalConfig share one preferences object; the editor's changes apply only
        // when committed or applied.
        prefs = context.getSharedPreferences("term_file", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
    }

}
