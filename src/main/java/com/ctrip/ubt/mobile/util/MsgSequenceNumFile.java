/*
 * Stores one long sequence number in a file and guards it with a whole-file lock so that separate
 * processes can share it. Every method works through the single read-write channel that the
 * constructor opens. The expected order is lock(), then read() or write(), then unLock(). Errors
 * are logged and turned into null, 0 or -1 returns instead of being thrown.
 */
package com.ctrip.ubt.mobile.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

/**
 * Persist message sequence number in local file.
 */
public class MsgSequenceNumFile {

    private RandomAccessFile raf;
    private FileChannel channel;
    private File lockFile;

    public MsgSequenceNumFile(String filePath){
        channel = null;
        raf = null;
        try {
            lockFile = new File(filePath);
            if(!lockFile.exists()){
                lockFile.createNewFile();
            } else if(lockFile.isDirectory()) {
                lockFile.delete();
                lockFile.createNewFile();
            }
            //读写模式
            raf = new RandomAccessFile(lockFile, "rw");
            //获取channel 然后可以对当前文件加锁
            channel = raf.getChannel();
        } catch (IOException e) {
            LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
        }
    }

    public FileLock lock(){
        if(null != channel){
            try{
                // Blocks until an exclusive lock over the whole file is held; an overlapping lock
                // already held in this JVM throws, which ends in null.
                return channel.lock();
            }catch (Exception e){
                LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
            }
        }
        return null;
    }

    public void unLock(FileLock lock){
        if(null == lock){
            return;
        }
        try{
            lock.release();
        }catch (IOException e){
            LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
        }
    }

    /**
     * Writes the value as 8 big-endian bytes at offset 0, overwriting the previous one; returns 8
     * on success and 0 when anything fails, including a null channel.
     */
    public int write(long curSeqNum){
        int result = 0;
        //allocate 8 bytes for long.
        ByteBuffer bb = ByteBuffer.allocate(Long.BYTES);
        bb.clear();
        bb.putLong(curSeqNum);
        try{
            //write position at 0.
            channel.position(0);
            //the limit set to the current position, then sets the position to zero.
            bb.flip();
            result = channel.write(bb);
            //flush synchronized.
            channel.force(false);
            LogCatUtil.i("UBTMobileAgent", "write seqNum:" + curSeqNum + " size: " + result);
        }catch (Throwable e){
            LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
        }

        return result;
    }

    public long read()
    {
        ByteBuffer bb = ByteBuffer.allocate(Long.BYTES);
        bb.clear();
        int bytesRead = 0;
        try {
            channel.position(0);
            bytesRead = channel.read(bb);
        } catch (Throwable e) {
            LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
            return -1;
        }

        //the actual bytes read.
        if(bytesRead != Long.BYTES){
            // A short read, such as an empty new file where read returns -1, yields 0 so counting
            // starts from 0; the -1 above marks an I/O error instead.
            return 0;
        }

        //the limit set to the current position, then sets the position to zero.
        bb.flip();

        return bb.getLong();
    }

    public void getNewChannel(){
        // Closing first drops the old channel and any locks taken through it before the file is
        // reopened.
        close();
        try {
            //read & write.
            raf = new RandomAccessFile(lockFile, "rw");
            channel = raf.getChannel();
        } catch (Throwable e) {
            LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
        }
    }

    public void close(){
        if(null != channel){
            try {
                channel.close();
            } catch (IOException e) {
                LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
            }
            // Nulling the fields makes repeated close() calls no-ops and makes lock() return null
            // afterwards.
            channel = null;
        }

        if(null != raf){
            try {
                raf.close();
            } catch (IOException e) {
                LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
            }
            raf = null;
        }
    }

}
