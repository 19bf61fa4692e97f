/*
 * Declares access to an IResponse, the type FramesSender fills through setError and parse.
 */
package pl.elvobex.bifilar.posnet_online.frame;

import pl.elvobex.bifilar.posnet_online.response.IResponse;

public interface IResponsable {
    
    IResponse getResponse();
    
}
