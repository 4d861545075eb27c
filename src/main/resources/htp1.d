Win 5000 credits to finish the second level. 
 Between spins hold reels with 1, 2 and 3: a held reel keeps its symbol for the next spin.