/*
 * Unpacks a 7-byte record: six single-byte fields in order from off, then one skipped byte;
 * readFields returns the offset past it.
 */
package alvodor;

class DONGLE_INFO {    
    byte byte0;
    byte byte1;
    byte status;
    byte version;
    byte typeIndex;
    byte byte5;    
    
    final int readFields(byte[] data, int off){
        byte0 = data[off++];
        byte1 = data[off++];
        status = data[off++];
        version = data[off++];
        typeIndex = data[off++];
        byte5 = data[off++];
        
        ++off; // skip one byte
        return off;
    }
}
