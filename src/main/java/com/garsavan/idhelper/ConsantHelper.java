/*
 * Integer result codes shared by the card-reading code. Zero means success, and the negative
 * values are reader, card and server failures. Small positive values cover authorization and other
 * errors, and 95 to 99 cover token, password and signature failures. The module above compares
 * Handler codes only with READ_CARD_SUCCESS, so every other value here, positive or negative, goes
 * down its failure path with a generic retry message. Values are not all unique, so a code cannot
 * always be mapped back to a single constant name.
 */
package com.garsavan.idhelper;

public class ConsantHelper {

    /** 未授权 1：密码过期 2*/
    public static final int NO_PASS = 1;

    /**
     * A catch-all negative code that lies outside the -10xxx ranges used by the reader-specific
     * codes below.
     */
    public static final  int OTHER_ERROR  = -99;

    /**
     * 常量编码
     */
    //读卡成功
    public static final int READ_CARD_SUCCESS = 0;

    //未找到蓝牙读卡器
    public static final int NO_BTREADER = -10101;

    //未找到OTG读卡器
    public static final int NO_OTGREADER = -10102;

    //未找到相应读卡器
    public static final int READ_CARD_OPEN_FAILED_1 = -10104;

    //未插入身份证
    public static final int READ_CARD_OPEN_FAILED_2 = -10105;

    //身份证读取异常
    public static final int READ_CARD_OPEN_FAILED_3 = -10106;

    //服务器地址不能为空
    public static final int SERVER_CONNECT_FAIL_1 = -10007;

    //ID不能为空
    public static final int SERVER_CONNECT_FAIL_2 = -10008;

    //创建通道失败
    public static final int SERVER_CONNECT_FAIL_3 = -10009;

    //重复创建通道
    public static final int SERVER_CONNECT_FAIL_4 = -10010;

    //建立第二路连接失败
    public static final int SERVER_CONNECT_FAIL_5 = -10011;

    //服务器地址为空
    public static final int SERVER_CONNECT_FAIL_6 = -10012;

    //无有效智能卡设备
    public static final int SERVER_CONNECT_FAIL_7 = -10099;

    /** 未授权或密码过期项 */
    public static final int ACCOUNT_UNAUTHORIZED = 2;
    /**
     * Continues the authorization group started by ACCOUNT_UNAUTHORIZED = 2, which runs through 7
     * and then skips to 20.
     */
    public static final int DEVICE_APP_UNAUTHORIZED = 3;
    public static final int AREA_UNAUTHORIZED = 4;
    public static final int APP_UNAUTHORIZED =5;
    public static final int NFC_DEV_UNAUTHORIZED = 6;
    public static final int NFC_APP_UNAUTHORIZED = 7;
    public static final int DEV_UNAUTHORIZED = 20;



    /** 其他错误项 */
    public static final int MODEL_NOT_SUPPORTED = 8;
    /**
     * Codes 8 through 19 form the other-errors group, which leaves 20 free for DEV_UNAUTHORIZED
     * above.
     */
    public static final int USB_NOT_SUPPORTED = 9;
    public static final int BLUETOOTH_NOT_SUPPORTED = 10;
    public static final int WHITE_LIST_NO_PASS = 11;
    public static final int KYC_INVALID_TIME = 12;
    public static final int OTG_NOT_SUPPORTED = 13;
    public static final int SERVERE_NOT_FOUND = 14;
    public static final int AUTH_ERROR = 15;
    public static final int ACTION_NOT_FOUND = 16;
    public static final int DATA_DECODE_ERROR = 17;
    public static final int NO_DATA = 18;
    public static final int NFC_IS_FROZEN = 19;
    /**
     * I2C读卡设备
     */
    public static final int IDCARD_FAIL_1 =-10310;//“请将身份证放在安全模块感应区 （I2C读图没有找到PICC）”;
    public static final int IDCARD_FAIL_2 =-10311;//“请重新放置身份证，再次重试 （I2C读图PICC无响应）”;
    /**
     * Shares -10012 with SERVER_CONNECT_FAIL_6, so a caller that sees -10012 cannot tell which of
     * the two constants produced it.
     */
    public static final int IDCARD_FAIL_3 =-10012;// 服务器连接失败，请检查网络

    /**
     * 蓝牙读卡器
     */
    public static final int IDCARD_FAIL_4 =-10113;//“请将身份证放在设备PSAM卡区域（可以放到天线最灵敏处）[RESET异常]”;
    public static final int IDCARD_FAIL_5 =-10114;//“SAM卡认证信息无效 [认证获取信息无效]”;
    public static final int IDCARD_FAIL_6 =-10115;//“SAM卡与身份证状态异常 [内部认证异常]”;
    public static final int IDCARD_FAIL_7 =-10316;//“身份证与读卡器通信失败，请再次重试 [CPOS读卡无照片时返回]”;
    public static final int IDCARD_FAIL_8 =-10317;//“读卡失败，请重试[CPOS读卡读取基本信息的时候返回]”;
    /**
     * Unlike its neighbours, which use -101xx and -103xx, this value sits in the -100xx range also
     * used by the SERVER_CONNECT_FAIL codes.
     */
    public static final int IDCARD_FAIL_9 =-10018;//“服务器连接失败，请检查网络”;

    /**
     * 读卡结束通用错误信息
     */
    public static final int IDCARD_FAIL_10 =-10119;//“设备通信异常”;
    public static final int IDCARD_FAIL_11 =-10120;//“读卡器连接失败，请重试[连接读卡器失败]”;
    public static final int IDCARD_FAIL_12 =-10121;//“[初始化读卡灯异常??]”;
    public static final int IDCARD_FAIL_13 =-10322;//“请把身份证放置好，等待约1-2秒，即可（I2C读图，认证获取信息的时候返回，无法再主动读一次）[认证获取信息无效]”;
    public static final int IDCARD_FAIL_14 =-10323;//“信息异常，请再次认证 [SAM卡与身份证状态异常]”;
    /**
     * One value stands for several messages that depend on the connection type, so the code alone
     * does not tell which message applies.
     */
    public static final int IDCARD_FAIL_15 =-10024;//“读卡器与PC中间件通信异常，请重试”(OTG读卡，连接端口没找到的时候返回,根据服务器返回的结果)
                                                   //“无效的读卡设备”（蓝牙中，连接设备的时候返回）
                                                   //“无效的读卡设备，请检查读卡设备是否插入电脑 [连接读卡器失败]”;

    /**
     * OTG读卡设备
     */
    public static final int IDCARD_FAIL_16 =-10125;//“请将身份证放在设备PSAM卡区域（可以放到天线最灵敏处）[RESET异常]”;
    public static final int IDCARD_FAIL_17 =-10126;//“SAM卡认证信息无效 [认证获取信息无效]”;
    public static final int IDCARD_FAIL_18 =-10127;//“SAM卡与身份证状态异常 [内部认证异常]”;
    public static final int IDCARD_FAIL_19 =-10328;//“无法连接到服务器”;
    public static final int IDCARD_FAIL_20 =-10329;//“配置异常，读卡器未通过安全认证 [读取控制器SN异常]”;
    public static final int IDCARD_FAIL_21 =-10030;//“信息不完整[OTG读卡，解析服务器返回的json串的时候返回]”

    /**
     * mp35读卡设备
     */
    public static final int IDCARD_FAIL_22= -10331;//"身份证微信授权，解析服务器返回json异常"
    public static final int IDCARD_FAIL_23= -10332;//“信息不完整 [设置http连接超时异常]”;
    public static final int IDCARD_FAIL_24= -10333;//“信息不完整[转换网络类型异常]”;
    public static final int IDCARD_FAIL_25= -10128;//"照片数据为空，无法拼装完整信息";
    public static final int IDCARD_FAIL_26= -10334;//“同步服务器时钟失败，请稍候重试（MP35读卡,转换服务器时间异常）”;
    public static final int IDCARD_FAIL_27= -10129;//"无照片数据，无法拼装完整信息";
    public static final int IDCARD_FAIL_28= -10130;//"无照片数据，无法拼装完整信息";
    public static final int IDCARD_FAIL_29= -10401;//获取返回码 code异常

    /**
     * Has no description, so only the number itself identifies this condition.
     */
    public static final int IDCARD_FAIL_30= -10131;

    public static final int IDCARD_FAIL_31= -10132;//读卡时候 解析照片异常

    public static final int IDCARD_FAIL_32= -10133;//已检或网络超时

    public static final int IDCARD_FAIL_33= -10134;// Data decode error
    public static final int IDCARD_FAIL_34= -10135;// ACTIVE_TIME_ERR
    public static final int IDCARD_FAIL_35= -10136;// 扣费失败 服务器提示没钱或扣费失败
    public static final int IDCARD_FAIL_36 = -10501;//os.08 error 问题未知

    /**
     * The -102xx values are used only for these two reader-availability codes.
     */
    public static final int NO_NFCREADER = -10201;
    public static final int NO_SUPPORT_READER = -10202;

    /**
     * The token and signature codes occupy 95 to 99 but are declared out of numeric order, with 96
     * listed after 98.
     */
    public static final int TOKEN_EXPIRED = 95; // token过期
    public static final int INVAILD_TOKEN = 97; // 无效的token
    public static final int INVAILD_PACKET = 98; // 签名错误
    public static final int INVALID_CIPHER = 96;// 无效密码
    public static final int OTHER_AUTH_FAIL = 99;
}
