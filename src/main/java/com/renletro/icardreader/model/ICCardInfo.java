package com.renletro.icardreader.model;

/**
 * What a POS reader read from the IC card in its slot: the result code, the card type ("1" = IMSI
 * already written, "0" = blank card) and the ICCID.
 */
public class ICCardInfo {
    public static final String RES_CARD_SUCCESS = "0";
    public static final String RES_CARD_FAILED = "-1";

    public String retCode;
    public String CARDTYPE;
    public String ICCID;
}
