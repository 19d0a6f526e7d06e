/*
 * Drives a fiscal module over a serial TTY device and a sysfs power switch. openPort powers the
 * module, creates the TtyDevice once and opens it at 115200 baud; exec sends one request frame and
 * assembles the reply; closePort closes the port and cuts power. The static mTtyDevice is shared
 * by all three, so exec works only between openPort and closePort, and any failure there,
 * including a timeout, gives an empty array.
 */
package ru.quaralix.cbcore;

import android.content.Context;

import com.odm.tty.TtyDevice;

import java.io.FileOutputStream;

public class LimonBankFnHelper
{
    private static final String TTY_DEV = "/dev/ttyHSL1";
    private static final int READ_BUF_LENGTH = 1024;

    private static boolean systemInited = false;
    /**
     * Set by openPort; closePort only checks it, so closePort before any openPort does nothing.
     */
    private static Context ctx = null;
    private static TtyDevice mTtyDevice = null;


    /**
     * Returns true only if the write succeeded. If the file can't be opened, fs stays null and the
     * close in finally throws into the empty catch.
     */
    private static boolean powerOnOff(boolean on)
    {
        boolean res = false;
        FileOutputStream fs = null;
        try
        {
            fs = new FileOutputStream("/sys/devices/virtual/misc/fiscal/power_en");
            fs.write(on ? "1".getBytes() : "0".getBytes());
            res = true;
        }
        catch (Exception e)
        {
            res = false;
        }
        finally
        {
            try
            { fs.close(); }
            catch (Exception e){}
        }

        return res;
    }

    public static boolean openPort(Context ctx)
    {
        boolean res = true;
        LimonBankFnHelper.ctx = ctx;
        try
        {
            // The power result is ignored; only a TTY failure makes openPort return false.
            powerOnOff(true);
            if(mTtyDevice == null)
                mTtyDevice = new TtyDevice(TTY_DEV);
            mTtyDevice.ttyOpen(1026);
            // With both sleeps, each successful openPort takes at least two seconds.
            Thread.sleep(1000);
            mTtyDevice.ttyInit(115200);
            Thread.sleep(1000);
        }
        catch (Exception e)
        {
            res = false;
        }
        return res;
    }

    public static boolean closePort()
    {
        if(LimonBankFnHelper.ctx != null)
        {
            if(mTtyDevice != null)
                mTtyDevice.ttyClose();
            // The next openPort then builds a new TtyDevice.
            mTtyDevice = null;
            powerOnOff(false);
        }
        return true;
    }

    /**
     * timeout is in milliseconds and is one budget for both the header and the payload, since both
     * loops measure from the same startTime. The reply is the 3 header bytes, then bufLength data
     * bytes and 2 CRC bytes.
     */
    public static byte[] exec(byte[] buf, int timeout) {
        byte[] res = null;
        try
        {
            if(mTtyDevice.isOpened() && buf != null)
            {
                int bufLength = 0;
                long timeDiff = 0;
                long startTime = 0;
                int writeLength = mTtyDevice.ttyWrite(buf);
                if (writeLength == buf.length)
                {
                    byte[] bufLengthArray = new byte[3];
                    startTime = System.currentTimeMillis();
                    /* Ждем ответа столько, сколько указано в таймауте */
                    do
                    {

                        // Only a read of exactly 3 bytes counts as a header; any other count is
                        // dropped and polling goes on until the timeout.
                        int readLength = mTtyDevice.ttyRead(bufLengthArray);
                        /* Ответ получен */
                        if(readLength == 3)
                        {
                            /* Преобразуем указанную длину данных */
                            int lenFst = bufLengthArray[1] & 0x7F;
                            // Bytes 1 and 2 form a little-endian 16-bit length; restoring bit 7
                            // makes each one the unsigned byte value. Example: 0x10 and 0x01 give
                            // 16 | (1 << 8) = 272, so 274 bytes are expected with the CRC.
                            if (bufLengthArray[1] < 0)
                                lenFst |= 0x80;
                            int lenScd = bufLengthArray[2] & 0x7F;
                            if (bufLengthArray[2] < 0)
                                lenScd |= 0x80;
                            bufLength = (lenFst | (lenScd << 8));

                            readLength = 0;
                            int readPos = 0;
                            byte[] tmpArr = null;
                            byte[] ansArr = new byte[bufLength + 2]; // +2 из за двух байт CRC
                            /* Вычитываем данные в цикле до получения
                             * достаточного их количества.
                             * На вход цикла поступают блоки данных длиной
                             * не обязательно известной */
                            do
                            {
                                // Each read fills a fresh buffer whose bytes are appended to
                                // ansArr at readPos, so a reply split over several reads is
                                // joined.
                                tmpArr = new byte[bufLength + 2]; // +2 из за двух байт CRC
                                int chunkLength = mTtyDevice.ttyRead(tmpArr);
                                readLength += chunkLength;
                                /* Данные получены */
                                if(chunkLength > 0)
                                {
                                    /* Заносим в общий массив получаемое из порта */
                                    System.arraycopy(tmpArr, 0, ansArr, readPos, chunkLength);
                                    /* Сдвигаем указатель */
                                    readPos += chunkLength;
                                }

                                /* Если данные получены, выходим из цикла */
                                if(readLength == bufLength + 2)
                                {
                                    // With the 272-byte example this is 277 bytes: header first,
                                    // then data and CRC.
                                    byte[] answer = new byte[bufLength + 5]; //Статус + длина + данные + раб место + CRC
                                    try
                                    {
                                        /* В начале ответа помещаем статус и длину,
                                         * уже проверенные */
                                        System.arraycopy(bufLengthArray, 0, answer, 0, 3);
                                        /* Теперь данные вместе с контрольной суммой*/
                                        System.arraycopy(ansArr, 0, answer, 3, ansArr.length);
                                    }
                                    catch (Exception e){}
                                    res = answer;
                                    return res;
                                }
                                else
                                    /* Ограничение, если данные не придут */
                                    timeDiff = System.currentTimeMillis() - startTime;
                            /* Выходим или после получения, или после времени таймаута */
                            }
                            while(timeDiff <= timeout);
                            // The header came but the payload was not complete in time.
                            res = new byte[0];
                            return res;
                        }
                        /* Ограничение, если не придет статус */
                        timeDiff = System.currentTimeMillis() - startTime;
                    }
                    while(timeDiff <= timeout);
                    /* Не получили статус воообще */
                    res = new byte[0];
                    return res;
                }
                else /* Не получили записать в порт */
                    res = new byte[0];
            }
            else /* Проблема с фискальником */
                res = new byte[0];
        }
        catch (Exception e)
        {
            // This also covers exec before openPort, when mTtyDevice is null.
            res = new byte[0];
        }
        return res;
    }
}
