/*
 * Sends a list of protocol frames to a device over a TCP socket or a serial port, and feeds each
 * reply into a shared IResponse. Both constructors start sending at once, so creating the object
 * performs the whole exchange. Frames go out one at a time: each is written in full and its reply
 * read up to the ETX byte (0x03) before the next, with a 400 ms pause before every fifth frame. A
 * reply is split on tabs; a second field containing '?' becomes an error, otherwise the fields go
 * to response.parse.
 */
package pl.elvobex.bifilar.posnet_online.frame;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.List;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortTimeoutException;

import pl.elvobex.bifilar.app.AppProperties;
import pl.elvobex.bifilar.posnet_online.errors.Error;
import pl.elvobex.bifilar.posnet_online.errors.Errors;
import pl.elvobex.bifilar.posnet_online.errors.Errors30;
import pl.elvobex.bifilar.posnet_online.response.IResponse;
import pl.elvobex.bifilar.sdf.BufferLogger;

public class FramesSender {
	private Socket socket;
	private SerialPort sl;
	private List<Frame> frames;
	private OutputStream outToPrinter;
	private DataOutputStream out;
	private InputStream inFromServer;
	/**
	 * In serial mode this is replaced for each frame by a stream over the bytes already read from
	 * the port, so read_response reads the same way for both transports.
	 */
	private DataInputStream in;
	private Error error;

	/**
	 * Socket mode: both streams are taken from the socket, and every frame is sent before the
	 * constructor returns. If getting a stream fails, the error is printed and nothing is sent.
	 */
	public FramesSender(Socket socket,List<Frame> frames,IResponse response)
	{
		this.socket = socket;
		this.frames = frames;
	
		try {
			 this.outToPrinter = socket.getOutputStream();
			 this.out=new DataOutputStream(outToPrinter);
			 this.inFromServer = socket.getInputStream();
			 this.in=new DataInputStream(inFromServer );
			 send(response);
			
		 } 
		 catch (IOException e) {
			 e.printStackTrace();
		 }
	
	}
	
	/**
	 * Serial mode never sets out. Frames are sent only while the port is open; a closed port is
	 * logged for each frame.
	 */
	public FramesSender(SerialPort sl,List<Frame> frames,IResponse response)
	{	
		this.frames=frames;		
		this.sl=sl;
		send_sl(response);		
	}

	private void sendframes(Frame frame,IResponse response)
	{
		
			System.out.println("-->" + frame.getCommand().getCommand() + " / " + frame.getFrame().size());
			for (int i = 0; i < frame.getFrame().size(); i++)
			{
				System.out.print(frame.getFrame().get(i));
			}
			System.out.println("");
			
			// Each byte is written on its own, and a write failure is printed while the loop goes
			// on with the rest of the frame.
			frame.getFrame().stream().forEach((value) -> {
	             try {
	            	
					out.write(value);
				} 
	             catch (IOException e) {
					
					e.printStackTrace();
				}
	        });
			
			try {
				out.flush();
			} 
			catch (IOException e){				
				e.printStackTrace();
			}
			// Reading the reply before the caller moves on keeps each request paired with its own
			// reply.
			read_response(response);

	}
	
	/*****************************************************************************
	 * public send and run sendframes method*
	 *****************************************************************************/
	public void send(IResponse response)
	{
		
		try {
			
			for(int i=0;i<frames.size();i++)
			{
				// i%5==0 pauses before frames 0, 5, 10 and so on, so 12 frames get three 400 ms
				// pauses, the first one before any data is sent.
				if ( (i%5==0) )	
				{
					try {
						Thread.sleep(400);
					} catch (InterruptedException e) {
											e.printStackTrace();
					}
				}
				sendframes(frames.get(i),response);
			}
			
			// Closing these streams closes the socket's streams and so the socket, so a
			// FramesSender uses its socket for one send only.
			out.close();
			in.close();
		} 
		catch (IOException e) {			
			e.printStackTrace();
		}
		
	
			
	}
	
	public void send_sl(IResponse response)
	{
		
			for(int i=0;i<frames.size();i++)
			{
				if ( (i%5==0) )	
				{
					try {
						Thread.sleep(400);
					} catch (InterruptedException e) {
											e.printStackTrace();
					}
				}
				sendframes_sl(frames.get(i),response);
			}
		
			
					
	}

	private void sendframes_sl(Frame frame,IResponse response)
	{		
			BufferLogger.log("-->" + frame.getCommand().getCommand());
			
			if(sl.isOpened())
			{			
				byte [] bb=new byte[frame.getFrame().size()];
				
				int i=0;
				for (byte f: frame.getFrame())
				{
					bb[i++]=f;
				}
				
				BufferLogger.log( "Dane : "+bb);
				try {
					
					sl.writeBytes(bb);
					
				} catch (SerialPortException e) {
					BufferLogger.log("Wyjątek: SerialPortException");
					BufferLogger.log("komunikat: " +e.getMessage());
					e.printStackTrace();
					
				}
				
				BufferLogger.log("");
				 
				String val="";
				
				int BYTES_COUNT=1;//1B
				// The timeout in milliseconds comes from readFromPortTimeout when that property is
				// non-empty; otherwise it is 100.
				String sT = AppProperties.get("readFromPortTimeout");
				int T=100;
				
				if (sT.equals("")==false)
				{
					T=Integer.parseInt(sT);
				}
				
				
				String config_values="T: "+T;
				
				BufferLogger.log(config_values);
				
				byte [] odpowiedz=null;
			
				try {
					
					try {
						odpowiedz = sl.readBytes(BYTES_COUNT,T);
					} catch (SerialPortTimeoutException e) {
						BufferLogger.log( "Wyjątek: SerialPortTimeoutException");
						e.printStackTrace();
					}
				
					if(odpowiedz!=null)
					{
						StringBuilder result = new StringBuilder();
					       for (int yy=0; yy< odpowiedz.length-1; yy++) {
					          
					       	result.append(odpowiedz[yy]);
					          result.append(",");
					       }
						
					
						 Byte b=odpowiedz[0];
						val= String.format("%02x", b);
						BufferLogger.log( "odebrane: "+ val);
						
															
					}
					else{
						BufferLogger.log( "Timeout x10. Ponowna próba odczytu.");
						// Second and last try for the first reply byte with ten times the timeout,
						// e.g. 100 ms becomes 1000 ms. The longer value is also used for the rest
						// of the frame.
						T=T*10;
						config_values="T: "+T;
						BufferLogger.log(config_values);
						
						odpowiedz=null;
						try {
							odpowiedz = sl.readBytes(BYTES_COUNT,T);
						} catch (SerialPortTimeoutException e) {
							BufferLogger.log( "Wyjątek (timeout): SerialPortTimeoutException");
							e.printStackTrace();
						}
					
						if(odpowiedz!=null)
						{
							StringBuilder result = new StringBuilder();
						       for (int yy=0; yy< odpowiedz.length-1; yy++) {
						          
						       	result.append(odpowiedz[yy]);
						          result.append(",");
						       }
							
						
							 Byte b=odpowiedz[0];
							val= String.format("%02x", b);
							BufferLogger.log( "odebrane: "+ val);
							
																
						}else{
							BufferLogger.log( "Nie nic ma do odczytania");
							
						}
							
					}

					if(odpowiedz!=null) // reszta ramki odpowiedzi, do ETX (0x03)
					{
						java.io.ByteArrayOutputStream ramka=new java.io.ByteArrayOutputStream();
						ramka.write(odpowiedz[0]);
						// Reads one byte at a time until ETX, which is kept in the buffer. A
						// timeout here throws SerialPortTimeoutException, caught below, so this
						// frame's reply is not parsed.
						while(odpowiedz[0]!=3)
						{
							odpowiedz = sl.readBytes(BYTES_COUNT,T);
							ramka.write(odpowiedz[0]);
						}
						this.in=new DataInputStream(new java.io.ByteArrayInputStream(ramka.toByteArray()));
						read_response(response);
					}
																
				} catch (SerialPortException e) {
					BufferLogger.log( "Wyjątek: SerialPortException");
					e.printStackTrace();
				} catch (SerialPortTimeoutException e) {
					BufferLogger.log( "Wyjątek (timeout): SerialPortTimeoutException");
					e.printStackTrace();
				}
				

						
			}
			else
			{
				BufferLogger.log("port nie jest otwarty lub w użyciu");
			}
								
	}
	
	private void read_response(IResponse response)
	{
		// odczyt odpowiedzi do znaku ETX (0x03)
		int cnt=0;
		char[] resp_buf=new char[100];
		try {
			int data=in.read();
			while(data!=-1){
				// The buffer starts at 100 chars and doubles when full, so a 150-byte reply grows
				// it once, to 200.
				if(cnt==resp_buf.length) resp_buf=java.util.Arrays.copyOf(resp_buf,cnt*2);
				resp_buf[cnt]=(char)data;
				if(data==3) break;
				data=in.read();
				cnt++;
			}
			// trim drops the unused zero chars at the end and any control bytes, ETX included, at
			// either end, because all of them are at or below space.
			String resp=new String(resp_buf).trim();
				
			
			String[] arr=resp.split("\t");
			
			if(arr.length >= 2)
			{
				int indx = arr[1].indexOf("?");
				int code;
				if(indx > -1)
				{
					code = Integer.parseInt(arr[1].replace("?", ""));
					Error error = null;
					// Codes 1 to 29 look up Errors, and 30 and above look up Errors30, so "?35"
					// gives 35 from Errors30. A code of 0 or below finds nothing and becomes an
					// unknown error with that code.
					if(code > 0 && code < 30)
					{
						error = Errors.getInstance().find(code);
					}
					else if(code >= 30)
					{
						error = Errors30.getInstance().find(code);
					}
					if(error==null || error.getCode()==0)
					{
						System.err.println("Nieznany błąd");
						error = new Error(code,"","Nieznany błąd " + code);
					}
					else 
						System.err.println(error.getCode() + " -> " + error.getDesc());

					// This overwrites any earlier error and skips parse, so no fields from this
					// reply reach the response.
					response.setError(error);
					return;
				}
			
				if(response.getError()==null) // błąd wcześniejszej ramki zostaje
					response.setError(new Error(0,"",""));
				response.parse(arr);
				
			}
		
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	public Error getError() {
		return error;
	}
	
}
