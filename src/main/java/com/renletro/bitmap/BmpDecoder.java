/*
 * Decodes an uncompressed 1-bit BMP into column bytes grouped in 8-row bands. decode reads the
 * headers, copies the bottom-up scan lines top-down into a buffer padded to whole bands, fixes bit
 * polarity from the palette, and then unpackBits fills pixelData. Rejected input is only logged,
 * which leaves pixelData null.
 */
package com.renletro.bitmap;

import com.landicorp.android.eptapi.log.Logger;
import com.landicorp.android.eptapi.utils.IOUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class BmpDecoder {

	public static final Logger logger = Logger.getLogger(BmpDecoder.class);
	
	/**
	 * Decode failures are not thrown, so callers must check getPixelData for null.
	 */
	public static BmpDecoder fromFile(String file) throws FileNotFoundException {
		BmpDecoder decoder = new BmpDecoder(new BufferedInputStream(new FileInputStream(file)));
		decoder.decode();
		return decoder;
	}
	
	public static BmpDecoder fromStream(InputStream input) {
		InputStream stream = input instanceof BufferedInputStream ? input : new BufferedInputStream(input);
		BmpDecoder decoder = new BmpDecoder(stream);
		decoder.decode();
		return decoder;
	}
	/**
	 * Rounds size/alignedUnit up to a multiple of 8, then scales back: size 160 with unit 16 gives
	 * 10, padded to 16, returning 256.
	 */
	public final int alignedSize(int size,int alignedUnit){
		if ((size%alignedUnit)!=0){
			logger.warn("the bitmap is error!!");
		}
		int isize  = size/alignedUnit;
		int addsize = isize%8;
		
		if(addsize == 0){
			return size;
		}else{
			int addinglen = 8 - addsize;
			return (isize + addinglen) * alignedUnit;
		}
	}
	
	public byte[] getPixelData(){
		return pixelData;
	}

	
	public int getWidth() {
		return width;
	}

	
	public int getHeight() {
		return height;
	}
	
	public BmpDecoder(InputStream input) {
		this.inputStream = input;
	}
	
	public final void decode()   {
	      if(this.inputStream == null){
	    	  logger.error("imageInputStream is null");
	    	  return;
	      }
		// The early returns below still run the finally block, so the stream is closed on each
		// path through the try.
		try{
		      byte bytes[] = new byte[14];
		      inputStream.read(bytes, 0,14);
		      if(!"BM".equals(new String(bytes,0,2,"GBK"))){
		    	  logger.error("load image not bitmap");
		    	  return;
		      }
		      
		      // The info header follows the 14-byte file header; its fields are little-endian at
		      // offsets 4, 8, 14 and 16 of its first 40 bytes, and a longer one (108 or 124 bytes,
		      // as common image tools write) is skipped past them by its size at offset 0.
		      byte[] infoHeader = new byte[40];
		      inputStream.read(infoHeader,0,40);
		      inputStream.skip(readUint32(infoHeader, 0) - 40);
		      width = readUint32(infoHeader, 4);
		      height = readUint32(infoHeader, 8);
		      // Height is rounded up to whole 8-row bands, so 10 becomes 16.
		      int paddedRows =(height+7)/8 * 8;
		      int compress  = readUint32(infoHeader, 16);
		      if (compress !=0 ){
		    	  logger.error("load image (compress != 0)");
		    	  return;
		      }
		      bitCount  = readUint16(infoHeader, 14);
		      if (bitCount > 1)
		      {		    	  
		    	  logger.error("load image (bitCount > 1)");
		    	  return;
		      }
		      if (bitCount < 1)
		      {
		    	  logger.error("load image (bitCount < 1)");
		    	  return;
		      }
		      if (width <= 0 || height <= 0)
		      {
		    	  logger.error("load image (invalid width or height)");
		    	  return;
		      }
		      // The sizes are recomputed in long, so an int overflow in the allocations below is
		      // refused instead of wrapping.
		      long alignedRows = ((long) height + 7) / 8 * 8;
		      long scanLineBytes = (((long) width * bitCount + 31) / 32) * 4;
		      if (alignedRows * scanLineBytes > Integer.MAX_VALUE || alignedRows * width > Integer.MAX_VALUE)
		      {
		    	  logger.error("load image (image too large)");
		    	  return;
		      }
		      // Rows are padded to 4 bytes: width 100 gives (100+31)/32*4 = 16.
		      int scanLineSize = ((getWidth() * bitCount + 31) / 32) * 4;
		      int imageDataLen = getHeight() * scanLineSize;
		      byte[] imageData = new byte[paddedRows*scanLineSize]; 
		      // A 1-bit palette is two 4-byte entries; they sit briefly at the start of imageData
		      // for the test below.
		      inputStream.read(imageData, 0, 8);
		      // The rows start at the file header's pixel offset (offset 10), which may leave a gap.
		      inputStream.skip(readUint32(bytes, 10) - 14 - readUint32(infoHeader, 0) - 8);
		      // If the first byte of palette entry 0 is not 0xFF, the buffer is inverted after
		      // copying, so with a black-and-white palette a 0 bit ends up white.
		      int beforeInvert = imageData[0];
		      if (beforeInvert != -1){
		    	  beforeInvert = 1;
		      }else{
		    	  beforeInvert = 0;
		      }
		      // Presets the padding rows to a value that, after any inversion, is 0x00 for a
		      // black-and-white palette.
		      Arrays.fill(imageData, (byte)~imageData[0]);
		      byte[] scanLineData = new byte[scanLineSize];
		      // 位图数据按从下到上存放，逐行倒序复制
		      for (int rows = 0; rows < getHeight(); ){
		    	  // Read in full, since a stream may deliver fewer bytes in one call.
		    	  new DataInputStream(inputStream).readFully(scanLineData, 0, scanLineSize);
		          rows++;
		          // The first row read is the bottom one, so it goes to the last slot, at
		          // imageDataLen - scanLineSize.
		          System.arraycopy(scanLineData,0, imageData, imageDataLen-rows*scanLineSize, scanLineSize);
		      }		     
		      if (beforeInvert != 0){
		    	  invertPixels(imageData);	
		      }
	  
		      // Sized for paddedRows*width bytes; it must start zeroed because unpackBits only ORs
		      // bits in.
		      pixelData = new byte[alignedSize(height * width, width)];
		      unpackBits(pixelData,imageData,height,width);
		}catch (FileNotFoundException ex){
				ex.printStackTrace();
			}
		catch(IOException e){
			e.printStackTrace();
		}finally{
			   IOUtils.closeQuietly(inputStream);			
		  }		
	}
	 
	//数据解包。输入参数分别为目的数据，源数据，输入图片高度，输入图片宽度
	public final int  unpackBits(byte[] imageData,byte[] bmpData,int height,int width){
		logger.debug("imageData len = " + imageData.length);
		logger.debug("bmpData len = " + bmpData.length);
		logger.debug("height[" + height  + "] width[" + width + "]");
		int i, j,n,k = 0;
		int srcBytesPerLine = ((width+31)/32)*4;
		int  bitMod = height%8;
		// Keeps only the real rows of the last band: height 10 gives bitMod 2 and mask 0x03.
		int  bitAnd = 0xFF >>  (8-bitMod);
		for (j=0; j< (height + 7)/8; j++) {
		   for (i=0; i<width; i++) {
		     for(n=0;n<8;n++){   
			     // The leftmost pixel is the high bit: width 100 with j=1, i=10, n=2 reads byte
			     // 8*16+1+2*16 = 161 with mask 0x20.
			     if((bmpData[(8*j)*srcBytesPerLine+i/8+n*srcBytesPerLine] & (0x80 >>  (i%8)))!=0){
				  imageData[k] |= (1<<n);
			     }
		     } 
		   k++;
		  }
		}
		
		for (i= 0; i< width;i++){
			if (bitMod !=0){
				imageData[(height/8)*width+i] &= bitAnd;
			}
		}
		
		return 0;
	}
	

	
	public final void invertPixels(byte[] imageData) {
		for (int i = 0; i <imageData.length; i++) {
			imageData[i] = (byte)(imageData[i] ^ 0xffffffff);
		}
	}
	
	  /**
	   * Little-endian; values of 2^31 or more come back negative.
	   */
	  public final int readUint32(byte[] buffer, int offset)
	  {
	    int b0 = buffer[offset] & 0xFF;
	    int b1 = (buffer[offset + 1] & 0xFF) << 8;
	    int b2 = (buffer[offset + 2] & 0xFF) << 16;
	    int b3 = (buffer[offset + 3] & 0xFF) << 24;
	    return b0 | b1 | b2 | b3;
	 }
	   
	  public final int readUint16(byte[] buffer, int offset){
		    int b0 = buffer[offset] & 0xFF;
		    int b1 = (buffer[offset + 1] & 0xFF) << 8;
		    return b0 | b1;
	  }

	  public InputStream      inputStream;
	  
	  public int   width ;
	  public int   height;
	  public int   bitCount;
	  public byte[] pixelData;
}
