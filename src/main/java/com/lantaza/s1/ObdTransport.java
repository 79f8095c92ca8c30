package com.lantaza.s1;

import java.io.IOException;

/**
 * 字节级 OBD 传输抽象：只管"把这串文字送到车上，把回行拿回来"，
 * 不涉及命令与回行的语义。
 */
interface ObdTransport {

    /** 建连接。 */
    void connect(String targetAddress, long deadlineMs) throws IOException;

    /** 是否已连上且可发送。 */
    boolean isReady();

    /**
     * 发一行 OBD 文字命令并取回回行。
     *
     * @return 收到的回行文字；null 即没收到任何回行。
     */
    String send(String command, long deadlineMs) throws IOException;

    /** 让卡住的读取立刻返回，不断链。 */
    void flushStalled();

    /** 断开连接。 */
    void disconnect();
}
