Reach each level's goal in credits to open the next one. 
 Keys: 4 or left bets one step, 6 or right bets the most, 5 or fire spins. 
 2 or up holds the middle reel, 1 and 3 hold the left and right reel on levels 2 and 3, between spins. 
 0 shows the paytable: up and down scroll it, fire or 0 closes it. 
 A soft key opens the game menu. 
 A line of one symbol pays its multiplier times the bet. Two or more cherries pay their count times the bet. 
 Play ends when the credits fall to one bet step.