/*
 * Decodes a reply stripped of its frame. Byte 0 is the command type, byte 1 the sub-command, byte
 * 2 the status, bytes 3 and 4 a big-endian payload length, and the payload follows. A reply with a
 * payload goes to parseCommand, which builds a typed response for each command it knows. A reply
 * without a payload yields a plain PackResponse carrying at most the status.
 */
package com.torderel.sdk.ums.pack.a;

import android.util.Log;

import com.torderel.codec.VolumeFrame;
import com.torderel.sdk.ums.pack.message.CardData;
import com.torderel.sdk.ums.pack.message.DeviceInfo;
import com.torderel.sdk.ums.pack.message.MacResponse;
import com.torderel.sdk.ums.pack.message.PackResponse;
import com.torderel.sdk.ums.pack.message.TextResponse;
import com.torderel.sdk.ums.pack.parser.CardDataParser;
import com.torderel.sdk.ums.pack.parser.DeviceInfoParser;
import com.torderel.sdk.ums.pack.parser.DeviceKeyParser;

import java.util.Arrays;

public class PackParser {
    public static PackResponse parse(byte[] data) {
        // Assertions are off unless enabled at runtime, so a null array fails at the next line
        // with NullPointerException instead.
        assert (null != data);
        Log.d("", "data size: " + data.length);
        int cmdType = data[0] & 0xFF;
        int subCmdType = data[1] & 0xFF;
        int errorCode = data[2] & 0xFF;
        // For length bytes 0x01 0x02 the payload length is 1*256+2 = 258.
        int dataLength = (data[3] & 0xFF) * 256 + (data[4] & 0xFF);
        byte[] responseData = new byte[dataLength];
        // A length past the buffer makes System.arraycopy throw: the reply can't be read, and
        // null is reported as error 254.
        try {
            System.arraycopy(data, 5, responseData, 0, dataLength);
        } catch (Exception e1) {
            e1.printStackTrace();
            return null;
        }
        // An empty-payload reply keeps the PackResponse defaults apart from the status set below.
        PackResponse packResponse = new PackResponse();
        if (responseData.length != 0) {
            return parseCommand(cmdType, subCmdType, errorCode, responseData);
        } else {
            // For 0xA1 or 0xE1 with sub-commands 1 to 5, the status takes the error byte; for any
            // other pair the response stays as PackResponse initialises it.
            if (cmdType == 0xA1) {
                Log.d("", "domainDataCMD: " + subCmdType);
                switch (subCmdType) {
                    case 1:
                        Log.e("", "");
                        packResponse.status = errorCode;
                        break;
                    case 2:
                        Log.e("", "");
                        packResponse.status = errorCode;
                        break;
                    case 3:
                        Log.e("", "");
                        packResponse.status = errorCode;
                        break;
                    case 4:
                        Log.e("", "");
                        packResponse.status = errorCode;
                        break;
                    case 5:
                        Log.e("", "");
                        packResponse.status = errorCode;
                        break;
                }
            } else if (cmdType == 0xE1) {
                switch (subCmdType) {
                    case 1:        //快速请求设备状态
                        packResponse.status = errorCode;
                        break;
                    case 2:        //请求磁卡数据
                        packResponse.status = errorCode;
                        break;
                    case 3:        //输入密码
                        packResponse.status = errorCode;
                        break;
                    case 4:        //读取mac
                        packResponse.status = errorCode;
                        break;
                    case 5:
                        packResponse.status = errorCode;
                        break;
                }
            }
        }
        return packResponse;
    }

    /**
     * Returns null for any command and sub-command pair it does not handle, and the session
     * reports that as a failed reply.
     */
    private static PackResponse parseCommand(Integer cmdType, Integer subCmdType,
                                             Integer errorCode, byte[] data) {
        StringBuffer sb = new StringBuffer();
        PackResponse response = null;
        // cmdType is an Integer; comparing it with an int literal unboxes it, so the test is by
        // value.
        if (cmdType == 0xE1) {
            Log.d("", "Command type is:" + cmdType);
            switch (subCmdType) {
                case 1:  // 快速请求设备状态命令
                    // Each branch tags the response with a type equal to the sub-command and
                    // copies the status byte.
                    DeviceInfo deviceInfo = DeviceInfoParser.parseDeviceInfo(data);
                    deviceInfo.type = 1;
                    response = deviceInfo;
                    response.status = errorCode;
                    break;
                case 2:  // 请求磁道数据命令
                    CardData cardData = CardDataParser.parseCardData(data);
                    cardData.type = 2;
                    response = cardData;
                    response.status = errorCode;
                    break;
                case 3:  // 请求PIN输入命令
                    int length = data.length;
                    TextResponse textResponse = new TextResponse();
                    // The whole payload becomes uppercase hex, so bytes 0x1A 0x05 give "1A05".
                    for (int m = 0; m < length; m++) {
                        sb.append(VolumeFrame.toHexByte(Integer
                                .valueOf(data[m])));
                    }
                    textResponse.setText(sb.toString());
                    sb.setLength(0);
                    textResponse.type = 3;
                    response = textResponse;
                    response.status = errorCode;
                    break;
                case 4:  // 获取MAC命令
                    Log.d("", Arrays.toString(data));
                    MacResponse macResponse = new MacResponse();
                    // The first 16 bytes become the MAC text and bytes 16 to 21 the setDevSeri
                    // value, so the payload needs at least 22 bytes. A shorter one throws
                    // ArrayIndexOutOfBoundsException, which the session catches and reports like a
                    // null reply.
                    for (int m = 0; m < 16; m++) {
                        sb.append(VolumeFrame.toHexByte(Integer
                                .valueOf(data[m])));
                    }
                    macResponse.setMacResult(sb.toString());
                    sb.setLength(0);

                    for (int m = 16; m < 22; m++) {
                        sb.append(VolumeFrame.toHexByte(Integer
                                .valueOf(data[m])));
                    }
                    macResponse.setDevSeri(sb.toString());
                    sb.setLength(0);

                    macResponse.type = 4;
                    response = macResponse;
                    response.status = errorCode;
                    break;
            }
        } else if (cmdType == 0xA1 && subCmdType == 5) {
            // A key reply carries whatever status DeviceKeyParser sets; the error byte is not
            // copied here.
            response = DeviceKeyParser.parseDeviceKey(data);
        }
        return response;
    }
}
