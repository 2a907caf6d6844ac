/*
 * Handles list-all-triggers elements through the ListTriggers processing, but fetches triggers
 * without regard to the user.
 */
package com.raldanor.server.processor.commands;

import com.raldanor.common.User;
import com.raldanor.common.utils.Utils;
import com.raldanor.scheduler.ServiceScheduler;
import com.raldanor.scheduler.TriggerDetails;

import java.util.List;

public class ListAllTriggers extends ListTriggers {

	@Override
	protected String getPostProcessingTag() {
		return "ef:list-all-triggers";
	}

	@Override
	List<TriggerDetails> getTriggersList(User user, ServiceScheduler.TriggerTypeFilter triggerFilter) {
		ServiceScheduler scheduler = Utils.locate(ServiceScheduler.class);
		return scheduler.getTriggers(triggerFilter);
	}
}
