package milator.routeassist;

/**
 * Holds the nearest edges found, sorted by rising distance; unused slots keep edge -1 and
 * MAX_VALUE distance.
 */
public class RtreeLookupResults
{
	private static final int DEFAULT_NUM_RESULTS = 6;
	
	public int numresults = 0;
	public int[] edgeids;
	public float[] distances;
	public float[] coordinates;
	
	public RtreeLookupResults(int edgeidslength)
	{
		edgeids = new int[edgeidslength];
		distances = new float[edgeidslength];
		// Two floats per result: longitude at 2i, latitude at 2i+1.
		coordinates = new float[edgeidslength << 1];
		init();
	}

	public RtreeLookupResults()
	{
		this(DEFAULT_NUM_RESULTS);
	}

	public void init()
	{
		numresults = 0;
		for (int len = edgeids.length, i = 0; i < len; i++)
		{
			edgeids[i] = -1;
			distances[i] = Float.MAX_VALUE;
			coordinates[i*2] = Float.NaN;
			coordinates[i*2+1] = Float.NaN;
		}
	}

	//Arrays are [0] based. Need to maintain ascending order of distances.
	public void addResult(int edgeid, float dist,
			              float snaplongitude, float snaplatitude)
	{
		int len = edgeids.length; // bounds
		
		int n_ctr = 0;
		while (n_ctr < len)
		{
			// Strict comparison places a tie after existing equal entries. A result farther than
			// all full slots is dropped.
			if (dist < distances[n_ctr])
			{
				//Need to shift all the arrays and act accordingly
				//firstly, make space for  edgeid
				if (edgeids[n_ctr] != -1) // slot is occupied, shift the rest down.
				{
					// The last entry is overwritten when the array is full.
					for (int kk = len-2; kk >= n_ctr; kk--)
					{
						edgeids[kk+1] = edgeids[kk];
						distances[kk+1] = distances[kk];
						coordinates[(kk+1)*2] = coordinates[kk*2];
						coordinates[(kk+1)*2 + 1] = coordinates[kk*2+1];
					}
				}
				distances[n_ctr] = dist;
				edgeids[n_ctr] = edgeid;
				coordinates[n_ctr*2] = snaplongitude;
				coordinates[n_ctr*2 + 1] = snaplatitude;
				
				//Increment numresults as well;
				if (numresults < len)
				   numresults++;
				break;
			}
			else n_ctr++;
		}
	}
}
