package com.calvitra.visi.everywhere.dto;

import com.calvitra.visi.conversation.dto.VisiConversationSummary;

import java.util.List;

/**
 * One page of a conversation history listing: the conversations on this page and how many exist in total.
 */
public record VisiChatHistoryPage(int total, List<VisiConversationSummary> conversations) {}
