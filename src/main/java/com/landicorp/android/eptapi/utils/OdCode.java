package com.landicorp.android.eptapi.utils;

import android.text.TextUtils;

public class OdCode {
	/**
	 * 以 code39编码类型来生成条码.
	 */
	public static final int ECTYPE_CODE39 = 0;
	/**
	 * 以 CODE128编码类型来生成条码.
	 */
	public static final int ECTYPE_CODE128 = 1;
	/**
	 * 以 UCC_EAN128编码类型来生成条码.
	 */
	public static final int ECTYPE_UCC_EAN128 = 2;
	/**
	 * 以 EAN13编码类型来生成条码.
	 */
	public static final int ECTYPE_EAN13 = 3;
	/**
	 * 以 EAN8编码类型来生成条码.
	 */
	public static final int ECTYPE_EAN8 = 4;
	/**
	 * 以 UPC_A编码类型来生成条码.
	 */
	public static final int ECTYPE_UPC_A = 5;
	/**
	 * 以 UPC_E编码类型来生成条码.
	 */
	public static final int ECTYPE_UPC_E = 6;
	/**
	 * 以 INTERLEAVED25编码类型来生成条码.
	 */
	public static final int ECTYPE_INTER_LEAVED25 = 7;
	/**
	 * 以 CODABAR编码类型来生成条码.
	 */
	public static final int ECTYPE_CODABAR = 8;
	/**
	 * 以 CODE93编码类型来生成条码.
	 */
	public static final int ECTYPE_CODE93 = 9;
	
	private IODCode idCode;
	private int ecType;
	private String codeData;

	static final int ENCODE_SUCCESS = 0;

	public OdCode(String codeData) {
		// With no type given, CODABAR is used.
		this(OdCode.ECTYPE_CODABAR, codeData);
	}

	/**
	 *
	 * @param ecType
	 *            枚举类型，取像 {@link #ECTYPE_CODE39}
	 * @param codeData
	 *            要编码的内容
	 */
	public OdCode(int ecType, String codeData) {
		// The type is validated before any field is set, so an invalid type throws before IODCode
		// is created.
		checkEncodeType(ecType);
		this.ecType = ecType;
		// codeData is not checked, so null or empty content reaches IODCode unchanged.
		this.codeData = codeData;
		idCode = create1DCode();
	}

	/**
	 * 输出字节数据
	 *
	 * @param codeWidth
	 *            范围为（1-8）
	 * @param expectedWidth
	 *            期望输出的图像宽度
	 * @param expectedHeight
	 *            期望输出的图像高度
	 * @param buffer
	 *            存储输出的图像数据
	 * @return 编码是否成功
	 */
	public boolean covertToBmpData(int codeWidth, int expectedWidth, int expectedHeight,
			BytesBuffer buffer) {
		return covertToBmpData(ecType, codeWidth, expectedWidth, expectedHeight, buffer);
	}

	/**
	 * 输出到文件
	 *
	 * @param filePath
	 *            输出文件路径
	 * @param codeWidth
	 *            范围为（1-8）
	 * @param expectedWidth
	 *            期望输出的图像宽度
	 * @param expectedHeight
	 *            期望输出的图像高度
	 * @return 编码是否成功
	 */
	public boolean covertToBmpFile(String filePath, int codeWidth, int expectedWidth,
			int expectedHeight) {
		return covertToBmpFile(ecType, filePath, codeWidth, expectedWidth, expectedHeight);
	}

	/**
	 * 输出字节数据
	 *
	 * @param buffer
	 *            存储输出的图像数据
	 * @return 编码是否成功
	 */
	public boolean covertToBmpData(BytesBuffer buffer) {
		return covertToBmpData(ecType, buffer);
	}

	/**
	 * 使用指定类型输出字节数据
	 *
	 * @param ecType
	 *            编码类型，使用 {@link #ECTYPE_CODE128}
	 * @param codeWidth
	 *            范围为（1-8）
	 * @param expectedWidth
	 *            期望输出的图像宽度
	 * @param expectedHeight
	 *            期望输出的图像高度
	 * @return 编码是否成功
	 */
	public boolean covertToBmpData(int ecType, int codeWidth, int expectedWidth, int expectedHeight,
			BytesBuffer buffer) {
		checkEncodeType(ecType);
		checkNotNull(buffer);
		checkImageFactor(codeWidth, expectedWidth, expectedHeight);
		// Only a result equal to ENCODE_SUCCESS (0) counts as success. Any other code collapses to
		// false with no detail.
		return idCode.create1DCodeWithExpectedWHBuff(buffer, ecType, codeWidth, expectedWidth,
				expectedHeight, codeData) == ENCODE_SUCCESS;

	}

	/**
	 * 使用指定类型输出到文件
	 *
	 * @param ecType
	 *            编码类型，使用 {@link #ECTYPE_CODE128}
	 * @param filePath
	 *            输出文件路径
	 * @param codeWidth
	 *            范围为（1-8）
	 * @param expectedWidth
	 *            期望输出的图像宽度
	 * @param expectedHeight
	 *            期望输出的图像高度
	 * @return 编码是否成功
	 */
	public boolean covertToBmpFile(int ecType, String filePath, int codeWidth, int expectedWidth,
			int expectedHeight) {
		checkEncodeType(ecType);
		checkFilePath(filePath);
		checkImageFactor(codeWidth, expectedWidth, expectedHeight);
		return idCode.create1DCodeWithExpectedWHFile(filePath, ecType, codeWidth, expectedWidth,
				expectedHeight, codeData) == ENCODE_SUCCESS;
	}
	/**
	 * 使用指定类型输出字节数据
	 *
	 * @param ecType
	 *            编码类型，使用 {@link #ECTYPE_CODE39}
	 * @param buffer
	 *            存储输出的图像数据
	 */
	public boolean covertToBmpData(int ecType, BytesBuffer buffer) {
		checkEncodeType(ecType);
		checkNotNull(buffer);
		// This overload takes no size arguments, so checkImageFactor is not applied and sizing is
		// left to IODCode.
		return idCode.create1DCode(codeData, ecType, buffer) == ENCODE_SUCCESS;
	}

	private static void checkEncodeType(int ecType) {
		// Valid types are the contiguous range 0 (CODE39) through 9 (CODE93). A type constant
		// outside that range would also need this bound changed.
		if (ecType < ECTYPE_CODE39 || ecType > ECTYPE_CODE93) {
			throw new IllegalArgumentException("ecType is not valid!");
		}
	}

	private static void checkImageFactor(int codeWidth, int expectedWidth, int expectedHeight) {
		// codeWidth accepts 1 to 8 inclusive. Width and height only have to be positive; no upper
		// bound is checked.
		if (codeWidth <= 0 || codeWidth > 8) {
			throw new IllegalArgumentException("codeWidth must between 1 ~ 8.");
		}
		if (expectedWidth <= 0) {
			throw new IllegalArgumentException("expectedWidth must be grater than 0.");
		}
		if (expectedHeight <= 0) {
			throw new IllegalArgumentException("expectedHeight must be grater than 0.");
		}
	}

	private IODCode create1DCode() {
		return new IODCode();
	}

	private static void checkFilePath(String filePath) {
		// TextUtils.isEmpty rejects both null and "".
		if (TextUtils.isEmpty(filePath)) {
			throw new IllegalArgumentException("file patch can't be empty!");
		}
	}

	private static void checkNotNull(BytesBuffer buffer) {
		if (buffer == null) {
			// Throws NullPointerException, whereas the other checks here throw
			// IllegalArgumentException.
			throw new NullPointerException("buffer can't be null!");
		}
	}
}
