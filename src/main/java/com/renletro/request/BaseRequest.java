/*
 * Base for requests sent through MasterController: sendRequest packs the command and content, lets
 * the subclass add parameters, and lets it read results only on success.
 */
package com.renletro.request;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.log.Logger;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.StringUtil;

public abstract class BaseRequest {
	public static final Logger logger = Logger.getLogger(BaseRequest.class);

	public String target;
	public String content;
	public MasterController masterController = MasterController.getInstance();

	public BaseRequest(String target,String content){
		this.target = target;
		this.content = content;
	}

	/**
	 * Returns the reply code, 0 on success, or 1 when the request throws or the answer is empty;
	 * both parcels are recycled on every path.
	 */
	public final int sendRequest(int cmd) {
		int reply;
		Parcel message,answer;
		message = Parcel.obtain();
		answer = Parcel.obtain();

		try {
			message.writeInt(cmd);
			message.writeByteArray(StringUtil.getGBK(content));
			writeParams(message);
			
			// Request code 0x1400 is fixed for every request; only the target and the parcel vary.
			masterController.request(target, 0x1400, message, answer);
			if (answer.dataAvail() == 0){
			    logger.error("# interact | reply data size error!");
				return 1;
			}
			reply = answer.readInt();
			if(reply == 0){
				readResult(answer);
			}
			return reply;
		} catch (RequestException e) {
			e.printStackTrace();
			return 1;
		}finally{
		    message.recycle();
		    answer.recycle();
		}
	}

	public void writeParams(Parcel message){
	}

	public void readResult(Parcel answer){
	}
}
