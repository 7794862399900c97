/*
 * Holds a device name and four card-feature flags, copies the flags into two BitSets at
 * construction, and renders them as JSON, a text listing or a hash. The two static factories build
 * preset configurations with fixed names, while the constructor picks the name from the tip-adjust
 * flag. The setters change only the device name and the boolean fields, so the BitSets and
 * configName keep their construction-time values after any setter call.
 */
package com.talvilin.middleware.publicclasses;

import java.util.BitSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Class to store and compare different terminal configurations.
 */
public class TerminalConfig
{

	private String configName = "custom";

	private String device_name;
	private boolean enable_emv;
	private boolean enable_debit_msr;
	private boolean enable_tip_adjust;
	private boolean enable_contactless;
	public BitSet allparams;
	public BitSet capabilities;

	public TerminalConfig(String device_name, boolean enable_emv, boolean enable_debit_msr, boolean enable_tip_adjust,
			boolean enable_contactless)
	{
		this.device_name = device_name;
		this.enable_emv = enable_emv;
		this.enable_debit_msr = enable_debit_msr;
		this.enable_tip_adjust = enable_tip_adjust;
		this.enable_contactless = enable_contactless;

		// The name follows only the tip-adjust flag, so every config with tip adjust off is called
		// "All CVM" whatever its other three flags are.
		configName = enable_tip_adjust ? "Tip Adjust" : "All CVM";

		// Bits 0 to 3 hold emv, debit MSR, tip adjust and contactless. The size argument is only a
		// capacity hint, and this constructor never sets bit 4, so both BitSets start with
		// identical bits.
		allparams = new BitSet(5);

		allparams.set(0, enable_emv);
		allparams.set(1, enable_debit_msr);
		allparams.set(2, enable_tip_adjust);
		allparams.set(3, enable_contactless);

		capabilities = new BitSet(4);
		capabilities.set(0, enable_emv);
		capabilities.set(1, enable_debit_msr);
		capabilities.set(2, enable_tip_adjust);
		capabilities.set(3, enable_contactless);
	}

	/**
	 * One step of a multiply-by-37 fold; int overflow simply wraps around.
	 */
	private int calcResult(int hash, int value)
	{
		return hash * 37 + value;
	}

	public final static TerminalConfig getAllCVMConfig()
	{
		TerminalConfig result = new TerminalConfig("MP200", true, true, false, true);
		result.configName = "All CVM";
		return result;
	}

	public final static TerminalConfig getTipAdjustConfig()
	{
		TerminalConfig result = new TerminalConfig("MP200", true, false, true, true);
		result.configName = "Tip Adjust";
		return result;
	}

	public BitSet getBitSet()
	{
		return allparams;
	}

	public BitSet getCapabilitiesBitSetOnly()
	{
		return capabilities;
	}

	public String getConfigName()
	{
		return configName;
	}

	public String getDeviceName()
	{
		return device_name;
	}

	@Override
	public int hashCode()
	{
		// Starts from seed 937 and folds in the values in order, with each flag contributing 1
		// when false and 0 when true. If device_name or configName is null, this throws
		// NullPointerException.
		int hash = 937;
		hash = calcResult(hash, device_name.hashCode());
		hash = calcResult(hash, configName.hashCode());
		hash = calcResult(hash, (enable_emv == false ? 1 : 0));
		hash = calcResult(hash, (enable_debit_msr == false ? 1 : 0));
		hash = calcResult(hash, (enable_tip_adjust == false ? 1 : 0));
		hash = calcResult(hash, (enable_contactless == false ? 1 : 0));
		return hash;
	}

	public boolean isEnable_contactless()
	{
		return enable_contactless;
	}

	public boolean isEnable_debit_msr()
	{
		return enable_debit_msr;
	}

	public boolean isEnable_emv()
	{
		return enable_emv;
	}

	public boolean isEnable_tip_adjust()
	{
		return enable_tip_adjust;
	}

	public void setDevice_name(String device_name)
	{
		this.device_name = device_name;
	}

	public void setEnable_contactless(boolean enable_contactless)
	{
		this.enable_contactless = enable_contactless;
	}

	public void setEnable_debit_msr(boolean enable_debit_msr)
	{
		this.enable_debit_msr = enable_debit_msr;
	}

	public void setEnable_emv(boolean enable_emv)
	{
		this.enable_emv = enable_emv;
	}

	public void setEnable_tip_adjust(boolean enable_tip_adjust)
	{
		this.enable_tip_adjust = enable_tip_adjust;
	}

	public JSONObject toJson()
	{

		JSONObject obj = new JSONObject();

		// A JSONException from put is swallowed, so a key that fails is just absent from the
		// result; configName and the BitSets are never written.
		try
		{
			obj.put("device_name", device_name);
			obj.put("enable_emv", enable_emv);
			obj.put("enable_debit_msr", enable_debit_msr);
			obj.put("enable_tip_adjust", enable_tip_adjust);
			obj.put("enable_contactless", enable_contactless);
		}
		catch (JSONException e)
		{
		}

		return obj;
	}

	@Override
	public String toString()
	{
		// Lists the same five values as toJson, one per line, without configName.
		return "device_name: " + device_name + "\nenable_emv: " + enable_emv + "\nenable_debit_msr: "
				+ enable_debit_msr + "\nenable_tip_adjust: " + enable_tip_adjust + "\nenable_contactless: "
				+ enable_contactless;
	}

}
