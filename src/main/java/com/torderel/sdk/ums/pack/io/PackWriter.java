package com.torderel.sdk.ums.pack.io;

/**
 * 数据包写入接口，数据包将输出到实现或者其封装的流中
 */
public interface PackWriter {

    /**
     * 写入数据至输出流
     * @param bytes 字节数组
     */
    void write(byte[] bytes);

    /**
     * 刷新输出流
     */
    void flush();

    /**
     * 关闭输出流
     */
    void close();
}
