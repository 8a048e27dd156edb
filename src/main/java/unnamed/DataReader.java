package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

// Wrapped data input stream with additional methods
public final class DataReader {

	private DataInputStream input;
	byte[] buffer;
	int length, offset;

	boolean ready;
	
	private DataReader() { }
	
	/**
	 * Wraps an input stream around a given byte array
	 * @param buffer Byte block to wrap the input stream around
	 * @param offset Offset of the first byte to read
	 * @param length Number of bytes to read
	 * @return Wrapped byte block
	 */
	public static DataReader wrap(byte[] buffer, int offset, int length) {
		
		DataReader inputWrapper = new DataReader();
		
		// The stream reads only buffer[offset, offset + length); the array itself is shared with
		// the caller, not copied.
		final ByteArrayInputStream bis = new ByteArrayInputStream(buffer, offset, length);
		inputWrapper.input = new DataInputStream(bis);
		
		inputWrapper.buffer = buffer;

		inputWrapper.length = length;
		inputWrapper.offset = offset;

		inputWrapper.ready = true;
		
		return inputWrapper;
		
	}
	
	/**
	 * Returns the size of the wrapped byte block
	 * @return Byte block size
	 */
	public final int getLength() {
		
		if (ready)
			return length;

		// Reached only when not ready: calling size on a null reference throws a
		// NullPointerException instead of returning a length.
		return ((ByteArrayOutputStream)null).size();
		
	}
	
	/**
	 * Returns a boolean from the array
	 * @return Next byte as a boolean
	 */
	public final boolean readBoolean() {
	    
	    boolean value = false;
	    
	    try {
	        
	        value = input.readBoolean();
	        
	    } catch (EOFException e) {
	        
	        // End of data is rethrown unchecked, so callers see it without declaring IOException.
	        // A ByteArrayInputStream raises no other I/O errors, so the empty catch below leaves
	        // the default value.
	        throw sneakyThrow(e);
	        
	    } catch (IOException e) { }
	    
	    return value;
	    
	}
	
	/**
	 * Returns a byte from the array
	 * @return Next byte
	 */
	public final byte readByte() {
		
		byte value = 0;
		
		try {
			
			value = input.readByte();
			
		} catch (EOFException e) {
			
			throw sneakyThrow(e);
			
		} catch (IOException e) { }
		
		return value;
		
	}

	/**
	 * Returns an unsigned byte from the array
	 * @return Next byte, interpreted as an unsigned value
	 */
	public final int readUnsignedByte() throws IOException {
		
		int value = 0;
		
		try {
			
			value = input.readUnsignedByte();
			
		} catch (EOFException e) {

			throw sneakyThrow(e);
			
		} catch (IOException e) { }
		
		return value;
		
	}
	
	/**
	 * Returns a signed short from the byte array
	 * @return Next two bytes as a signed short
	 */
	public final short readShort() {
		
		short value = 0;
		
		try {
			
			value = input.readShort();
			
		} catch (EOFException e) {
			
			throw sneakyThrow(e);
			
		} catch (IOException e) { }
		
		return value;
		
	}

	/**
	 * Returns a signed integer from the byte array
	 * @return Next four bytes as a signed integer
	 */
	public final int readInt() throws IOException {
		
		int value = 0;
		
		try {
			
			value = input.readInt();
			
		} catch (EOFException e) {
			
			throw sneakyThrow(e);
			
		} catch (IOException e) { }
		
		return value;
		
	}
	
	/**
	 * Rethrows an exception without declaring it
	 * @param thrown Exception to rethrow
	 * @return Never returns normally
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		
		// The cast to T is erased, so the original throwable propagates unwrapped. The declared
		// return type lets callers write "throw sneakyThrow(e)" so the compiler treats the branch
		// as ending.
		throw (T) thrown;
		
	}
	
}
