/*
 * Holds one AIS target's latest message, its marker value and its last update time.
 */
package milator.aissupport;

import dk.dma.ais.message.AisMessage;

class AisTargetOverlay 
{
  AisMessage  aisMessage;
  long markerPtr;
  long lastUpdateTime;
  
  AisTargetOverlay(AisMessage amsg, long marker, long lupd)
  {
    aisMessage = amsg;
    markerPtr = marker;
    lastUpdateTime = lupd;
  }
}
