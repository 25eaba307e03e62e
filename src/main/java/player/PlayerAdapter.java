package player;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

/**
 * Picks the RtpPlayer variant whose native library fits the device CPU.
 */
public class PlayerAdapter {

	static {
		System.loadLibrary("CPUDetector");
	}

    private static native long getCpuFeature();

	private static int CPU_FEATURE_V7_NEON = 0;
	private static int CPU_FEATURE_V7_VFPV3 = 1;
	private static int CPU_FEATURE_V7_VFP = 2;

	private static int CPU_FEATURE_V6_VFP = 4;
	private static int CPU_FEATURE_V6 = 5;

	private static int CPU_FEATURE_V5TE_VFP = 6;
	private static int CPU_FEATURE_V5TE = 7;

	private static int CPU_FEATURE_UNKNOWN = 8;

	private static long ANDROID_CPU_ARM_FEATURE_ARMv7 = 0x1;
	private static long ANDROID_CPU_ARM_FEATURE_VFPv3 = 0x2;
	private static long ANDROID_CPU_ARM_FEATURE_NEON = 0x4;

	private static RtpPlayer currentPlayer = null;

	public static RtpPlayer matchPlayer(Context context) {
		currentPlayer = null;

		if(currentPlayer != null) {
			return currentPlayer;
		}

		String ret;

		try {
			Process process = Runtime.getRuntime().exec("cat /sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
			InputStreamReader ir = new InputStreamReader(process.getInputStream());  
			LineNumberReader input = new LineNumberReader(ir);
			// The maximum frequency is only logged. The file holds kHz, so 1512000 prints as
			// 1512MHz.
			while((ret = input.readLine()) != null && ret.length() >= 1)
			{
				Log.v("CPU INFO","Freq: " + (Integer.parseInt(ret)/1000) +"MHz");
			}
			input.close();
			process.destroy();
		}
		catch(IOException e)
		{
		}
		
		RtpPlayer ret_player;
		
		try {
			
			int cpu_architecture = 0, neon = 0, vfp = 0, vfp3 = 0;
			Process process = Runtime.getRuntime().exec("cat /proc/cpuinfo");
			InputStreamReader ir = new InputStreamReader(process.getInputStream());  
			LineNumberReader input = new LineNumberReader(ir);
			// Reading stops at the first blank line, so only the first processor block of
			// /proc/cpuinfo is examined.
			while((ret = input.readLine()) != null && ret.length() >= 1)
			{
				String sub = ret.toLowerCase();
				if(sub.indexOf("architecture") != -1)
				{
					// Any "7" on the line means ARMv7, otherwise any "6" means ARMv6 and any "5"
					// ARMv5. Without such a line, or with another number, the architecture stays
					// unknown (0). The "vfp" check below also matches "vfpv3".
					if(sub.indexOf("7") != -1)
					{
						cpu_architecture = 7;
					}
					else if(sub.indexOf("6") != -1)
					{
						cpu_architecture = 6;
					}
					else if(sub.indexOf("5") != -1)
					{
						cpu_architecture = 5;
					}
				}

				if(sub.indexOf("features") != -1)
				{
					if(sub.indexOf("neon") != -1)
						neon = 1;
					if(sub.indexOf("vfp") != -1)
						vfp = 1;
				}

				Log.v("CPU INFO",ret);
			}
			input.close();
			process.destroy();

			// The native detector overrides what /proc/cpuinfo reported
			long nativeCpuFeature = PlayerAdapter.getCpuFeature();
			// These bits can only raise what /proc/cpuinfo reported, never clear it.
			if((nativeCpuFeature & ANDROID_CPU_ARM_FEATURE_ARMv7) != 0) {
				cpu_architecture = 7;
			}
			if((nativeCpuFeature & ANDROID_CPU_ARM_FEATURE_VFPv3) != 0) {
				vfp3 = 1;
			}
			if((nativeCpuFeature & ANDROID_CPU_ARM_FEATURE_NEON) != 0) {
				neon = 1;
			}

			// The first match wins. Everything else, including ARMv7 without VFPv3 and an unknown
			// architecture, gets PlayerV6.
			if(cpu_architecture == 7 && neon == 1)
			{
				ret_player = new PlayerNeon(context);
			}
			else if(cpu_architecture == 7 && vfp3 == 1)
			{
				ret_player = new PlayerV7VFP3(context);
			}
			else if(cpu_architecture == 6 && vfp == 1)
			{
				ret_player = new PlayerV6VFP(context);
			}
			else if(cpu_architecture == 5 && vfp == 1)
			{
				ret_player = new PlayerV5VFP(context);
			}
			else if(cpu_architecture == 5)
			{
				ret_player = new PlayerV5(context);
			}
			else
			{
				ret_player = new PlayerV6(context);
			}
		} catch (IOException e) {
			// PlayerV5 is also used when /proc/cpuinfo cannot be read.
			ret_player = new PlayerV5(context);
		}
		
		PlayerAdapter.currentPlayer = ret_player;
		return PlayerAdapter.currentPlayer;
	}
}
