/*
 * Holds one survey point as public String fields, and DatabaseHandler makes each field a TEXT
 * column of the same name.
 */
package alnoto.com.JSRKtka;

public class Point {
    public String id;
    public String name;
    public String url1;
    public String url2;
    public String lat;
    public String lon;
    public String user;
    public String loc,upload,nw,ward,ctype,ltype,dm,dms,dsol,cable,cableco,onoff,curr;
    public String e1,volt,pow,trno,pno,rrno,phase,remark,timestamp,land,acc,prov,district,ulb;
}
