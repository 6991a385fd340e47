/*
 * Supplies a transport handler that reacts to a warning trigger by reading key=value params from
 * the intent. For type autoTime it passes serverTime and tolerance to AutoTimeChecker, and for
 * type customInfo it shows a short message through SeriousNotifier. Other types and bad params are
 * only audit-logged.
 */
package msc.loctracker.fieldservice.reports;

import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import msc.loctracker.fieldservice.android.SeriousNotifier;
import msc.loctracker.fieldservice.android.utils.AuditLogger;
import msc.loctracker.fieldservice.android.utils.AutoTimeChecker;
import msc.loctracker.fieldservice.comm.CommService;

public class TransportTriggers extends HandlerGroup
{
	@Override
	public List<TransportHandler> createHandlers()
	{
		TransportHandler triggerShowWarning = new TransportHandler("data.transport.trigger.show.warning")
		{
			@Override
			void handle(byte[] data, Intent intent)
			{
				String paramsStr = intent.getStringExtra("params");
				AuditLogger.logInfoMessage(AuditLogger.EventCategory.TRANSPORT, "handleTriggerShowWarning",
						paramsStr);

				// The null check on paramsStr in the next condition runs first, so params is never
				// read while it is null.
				final String[][] params = paramsStr == null ? null : CommService.parseParams(paramsStr);
				if (paramsStr != null && params.length > 0)
				{
					Map<String, String> mappedParams = new HashMap<>();
					for (String[] vals : params)
					{
						// Entries with fewer than two parts are dropped; a repeated key keeps its
						// last value.
						if (vals.length > 1)
							mappedParams.put(vals[0], vals[1]);
					}

					final String type = mappedParams.get("type");
					if (type != null)
					{
						switch (type)
						{
							case "autoTime":
								long t = -1;
								long tol = -1;
								try
								{
									// A missing value becomes -1. If parsing throws, values
									// already parsed keep their parsed value and the rest stay -1;
									// for example, a valid serverTime with a bad tolerance gives t
									// set and tol -1.
									t = mappedParams.get("serverTime") != null ? Long.parseLong(mappedParams.get("serverTime")) : -1;
									tol = mappedParams.get("tolerance") != null ? Long.parseLong(mappedParams.get("tolerance")) : -1;
								}
								catch (NumberFormatException e)
								{
									AuditLogger.logErrorMessage(AuditLogger.EventCategory.TRANSPORT, "handleTriggerShowWarning",
											"invalid params: " + paramsStr);
								}
								// Called even after a parse error, with whatever values were set.
								AutoTimeChecker.tryShowAutoTimeWarning(tol, t);
								break;
							case "customInfo":
								String message = mappedParams.get("message");
								if (message != null)
								{
									// Messages of 2048 characters or more are rejected and logged,
									// never shown.
									if (message.length() < 2048)
										SeriousNotifier.getInstance().showSimpleCustomMessage(message);
									else
										AuditLogger.logErrorMessage(AuditLogger.EventCategory.TRANSPORT, "handleTriggerShowWarning",
												"invalid message length: " + message.length());
								}
								else
								{
									AuditLogger.logErrorMessage(AuditLogger.EventCategory.TRANSPORT, "handleTriggerShowWarning",
											"invalid params: " + paramsStr);
								}
								break;
							default:
								AuditLogger.logWarnMessage(AuditLogger.EventCategory.TRANSPORT, "handleTriggerShowWarning",
										"unknown type: " + type);
						}
					}
				}
				else
				{
					AuditLogger.logErrorMessage(AuditLogger.EventCategory.TRANSPORT, "handleTriggerShowWarning",
							"invalid params");
				}
			}
		};

		List<TransportHandler> result = new ArrayList<>();
		result.add(triggerShowWarning);
		return result;
	}
}
