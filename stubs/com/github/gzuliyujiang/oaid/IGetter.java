// Stand-in for the OAID library (see DeviceID): the answer to an OAID look-up.
package com.github.gzuliyujiang.oaid;

public interface IGetter {
    void onOAIDGetComplete(String oaid);

    void onOAIDGetError(Exception error);
}
