/*
 * Reads the file named by the first argument as a series of ASN.1 objects and prints a text dump
 * of each until the stream returns null.
 */
package cn.com.brivotia.asn1.util;

import cn.com.brivotia.asn1.ASN1InputStream;
import cn.com.brivotia.asn1.DERObject;

import java.io.FileInputStream;
import java.io.IOException;

public class Dump {

    public static void main(String[] args) throws IOException {
        // A first argument is required; with none, args[0] throws ArrayIndexOutOfBoundsException.
        FileInputStream fin = new FileInputStream(args[0]);
        ASN1InputStream aIn = new ASN1InputStream(fin);

        DERObject o;
        while ((o = aIn.readObject()) != null) {
            System.out.println(ASN1Dump.dumpAsString(o));
        }
    }
}
