/*
 * Captures microphone audio in two ways and hands the bytes to native code through
 * DemoRenderer.nativeSendRecordData. start and stop form one pair: start records AMR-NB into
 * temp.amr under the resource path, and stop ends that recording and sends the whole file. record
 * is a separate blocking loop that reads raw PCM until isStop is set or 20 seconds pass, turns it
 * into 8-bit samples, writes a copy to test.bin and sends the bytes. stop sets isStop too, so it
 * also ends a running record loop.
 */
package com.dorvito.armedwarriors;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.dorvito.armedheroes.google.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class AudioRecorder {
	/**
	 * volatile so that a call to stop() made while record() blocks in its loop is seen by that
	 * loop.
	 */
	private volatile boolean isStop;

	private MediaRecorder recorder;
	String outpath;

	public void start() throws IOException {
		killMediaRecorder();
		// Any earlier file is deleted so the new recording starts from an empty file.
		outpath=Bridge.getResPath(MainActivity.RES_PATH_NAME)+"temp.amr";
		File outFile = new File(outpath);
		if (outFile.exists()) {
			outFile.delete();
		}

		recorder = new MediaRecorder();

		// MediaRecorder needs this order: source, output format, encoder, output file, then
		// prepare and start.
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);

		recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);

		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

		recorder.setOutputFile(outpath);

		recorder.prepare();

		recorder.start();
	}

	private void killMediaRecorder() {
		if (recorder != null)
			recorder.release();
	}

	/**
	 * Upper bound on the record() loop in milliseconds, i.e. 20 seconds.
	 */
	private static final int MAXLEN = 20 * 1000 ;
	public void stop() throws IOException{
	    isStop = true;
	    if (recorder != null) {
	        recorder.stop();
	        try (FileInputStream fis=new FileInputStream(outpath)) {
	        	// The buffer is sized by available() and filled in a single read.
	        	byte[] data=new byte[fis.available()];
	        	fis.read(data);
	        	DemoRenderer.nativeSendRecordData(data);
	        }
	    }
    }
	

	public void record()
    {
    	System.out.println("------------start record-------------------");
    	isStop = false;
    	AudioRecord audioRecord = null;
        try {
        	int frequency = 8000;
            int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
            int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
            ByteArrayOutputStream bos=new ByteArrayOutputStream();
            DataOutputStream dos=new DataOutputStream(bos);
        	int bufferSize = AudioRecord.getMinBufferSize(frequency, channelConfiguration, audioEncoding);
            System.out.println("minibuffersize = " + bufferSize);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, frequency,
            		channelConfiguration, audioEncoding, bufferSize);
            short[] buffer = new short[bufferSize];
            audioRecord.startRecording();
            long bt = System.currentTimeMillis(); 
            long endt = bt + MAXLEN;
            // bt is refreshed on each pass, so the loop exits within one more read after 20
            // seconds.
            while (!isStop && bt < endt) { 
            	bt = System.currentTimeMillis(); 
            	int bufferReadResult = audioRecord.read(buffer, 0, bufferSize);
                // keep only the high byte of each sample, shifted to unsigned
                for (int i = 0; i < bufferReadResult; i++){
                // Maps a signed sample to its unsigned high byte: -32768 becomes 0, 0 becomes 128,
                // 32767 becomes 255.
                dos.writeByte((buffer[i]+32768&0xffff)>>>8);
                }
            }
            byte[] data=bos.toByteArray();
            try (FileOutputStream fos=new FileOutputStream(Bridge.getResPath(MainActivity.RES_PATH_NAME)+"test.bin")) {
            	fos.write(data);
            }
			audioRecord.stop();
            System.out.println("-----------------stop record-------------------");
            DemoRenderer.nativeSendRecordData(data);
            dos.close();
        } catch (Exception e) {
        	e.printStackTrace();
        } finally {
        	// The recorder is released on both success and failure.
        	if (audioRecord != null) audioRecord.release();
        }
    }
}
