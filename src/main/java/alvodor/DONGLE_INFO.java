package alvodor;

class DONGLE_INFO {    
    byte byte0;
    byte byte1;
    byte byte2;
    byte byte3;
    byte byte4;
    byte byte5;    
    
    /**
     * Reads a 7-byte record, six fields then one skipped byte; returns the next offset.
     */
    final int readFields(byte[] data, int off){
        byte0 = data[off++];
        byte1 = data[off++];
        byte2 = data[off++];
        byte3 = data[off++];
        byte4 = data[off++];
        byte5 = data[off++];
        
        ++off; // skip one byte
        return off;
    }
}
